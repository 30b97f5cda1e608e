package com.wellerix.hivecommon.dataengine;

import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.core.CoreUtils;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;

import java.util.Arrays;

/**
 * Builds queries limited to zero rows, used to obtain prepared statement metadata.
 */
public class HiveJDBCLimitZeroPreparedStatementMetadataUtils {

  
  private static final String SELECT_CASE = "SELECT";
  private static String WITH_CASE ="WITH";

  /**
   * For a SELECT ending in "LIMIT n", n is replaced; otherwise " LIMIT 0" is appended. Any other
   * query is returned unchanged.
   */
  public static String nativeLimitZeroQueryBuilder(String query, IHiveClient hiveClient)
  {
    // The upper-cased copy is used only for keyword tests and for finding the limit.
    String trimmedQuery = query.trim().toUpperCase();

    //handle the operation with queries which begin with WITH clause.
    if(trimmedQuery.startsWith(WITH_CASE)){
      // The WITH prefix is stripped so the SELECT test applies to the main query.
      trimmedQuery = HiveJDBCQueryAnalyserUtils.removeWithExpression(query);
    }

    //Currently only analyse query starting with SELECT.
     if(!trimmedQuery.startsWith(SELECT_CASE)){
      return query;
    }

    //Tokenise string wih white space
    String[] tokens = trimmedQuery.trim().split("\\s+");
    String queryWithZeroLimit = "";

    try {
      
      //Try to convert the last word to int
      //if it fails it is a warning issue and "LIMIT 0" will be attached to query.
      //If it succeeds it checks for "LIMIT" from next to last position.
      Integer.parseInt(tokens[tokens.length-1].trim());
      // The count of blank or tab/newline tokens moves the LIMIT check that many places further
      // back.
      int blankTokenCount = 0;
      for(int i = 1;i< (tokens.length-1);i++){
         String token = tokens[tokens.length-1-i];
         //bailout as soon as we run into an occurance of "limit"
         if(token.contains("LIMIT")){
           break;
         }
        //Count blank tokens or tokens containing a tab or newline.
        if( token.equals("") || token.contains("\n") || token.contains("\t") ){
          blankTokenCount++;
        }
      }
        
      // A query ending in a number with no LIMIT before it, such as "SELECT 5", falls through to
      // the append branch.
      if(tokens[tokens.length-2-blankTokenCount].trim().toUpperCase().contains("LIMIT")){
        // Only the number is replaced; the rest of the query, a WITH list included, stays as given.
        queryWithZeroLimit = query.trim().substring(0,
            query.trim().length() - tokens[tokens.length-1].length()) + "0";
      }else{
        queryWithZeroLimit = query + " "  + "LIMIT 0" ;
      }
    } catch (NumberFormatException nfe) {

      // The warning reports that LIMIT 0 was attached; the query is still rewritten.
      hiveClient.getWarningListener().postWarning(
              new Warning(
                    WarningCode.GENERAL_WARNING,
                    HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                    new String[]{"query not ending with number, limit 0 is attached"}));

        queryWithZeroLimit = query + " "  + "LIMIT 0" ;
    }
    catch(Exception ex)
    {
    	//Warn and fall back to the original query.
    	CoreUtils.postWarning(
                  ex, 
                  hiveClient.getWarningListener(),
                  WarningCode.GENERAL_WARNING,
                  HiveCommonJDBC.HIVE_ERROR,
                  HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                  "query is not valid");
    	// Any other failure returns the query untouched, so the caller always gets a usable
    	// string.
    	queryWithZeroLimit = query;
    }
	return queryWithZeroLimit;
  }

  /**
   * Rewrites the query so it returns no rows, using TOP. An existing TOP value becomes 0;
   * otherwise "TOP 0" is inserted after SELECT or SELECT DISTINCT.
   */
  public static  String translationLimitZeroQueryBuilder(String query, IHiveClient hiveClient){
    String trimmedQuery = query.trim().toUpperCase();

    //handle the operation with queries which begin with WITH clause.
    if(trimmedQuery.startsWith(WITH_CASE)){
      trimmedQuery = HiveJDBCQueryAnalyserUtils.removeWithExpression(query);
    }

    //Currently only analyse query starting with SELECT.
    if(!trimmedQuery.startsWith(SELECT_CASE)){
      return query;
    }

    // Tokens come from the original text, so the rebuilt query keeps its case. They are those of
    // the main query; the tokens before them (a WITH list) start the rebuilt query unchanged.
    String[] allTokens = query.trim().split("\\s+");
    int first = allTokens.length - trimmedQuery.split("\\s+").length;
    String[] mainTokens = Arrays.copyOfRange(allTokens, first, allTokens.length);
    String queryWithZeroLimit =
        0 < first ? String.join(" ", Arrays.copyOfRange(allTokens, 0, first)) + " " : "";
    String queryOperation="";

    // A query with too few tokens, such as a bare "SELECT", throws an index error here and falls
    // back to the original query.
    try{
      //check for "TOP" immediately after first word
      if(mainTokens[1].trim().toUpperCase().equals("TOP")){
        //check for its value as an integer
        try{
          Integer.parseInt(mainTokens[2].trim());
          //update the limit value with "0"
          mainTokens[2] = "0";
          for (String token : mainTokens) {
            queryWithZeroLimit= queryWithZeroLimit +token + " ";
          }
        }
        catch(NumberFormatException nfe) {

          CoreUtils.postWarning(
                nfe,
                hiveClient.getWarningListener(),
                WarningCode.GENERAL_WARNING,
                HiveCommonJDBC.HIVE_ERROR,
                HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                "query is not valid");

          // A TOP followed by a non-number leaves the query unchanged.
          queryWithZeroLimit = query;
        }

      } else if (mainTokens[1].trim().toUpperCase().equals("DISTINCT")) {
        //if DISTINCT is immediately followed by TOP
        if (mainTokens[2].trim().toUpperCase().equals("TOP")) {

          try{
            Integer.parseInt(mainTokens[3].trim());
            mainTokens[3] = "0";
            for (String token : mainTokens) {
              queryWithZeroLimit = queryWithZeroLimit + token + " ";
            }
          }
          catch (NumberFormatException nfe) {

            CoreUtils.postWarning(
                nfe,
                hiveClient.getWarningListener(),
                WarningCode.GENERAL_WARNING,
                HiveCommonJDBC.HIVE_ERROR,
                HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                "query is not valid");

            queryWithZeroLimit = query;
          }

        } else {
          //If "SELECT" immediately followed by DISTINCT and that is followed immediately by anything other than "top".
          //Its a case like " SELECT DISTINCT from ...."
          queryOperation = mainTokens[0] + " " + mainTokens[1];
          // Example: "SELECT DISTINCT a FROM t" becomes "SELECT DISTINCT TOP 0 a FROM t ".
          queryWithZeroLimit = queryWithZeroLimit + queryOperation + " TOP 0 ";
          for (int i = 2; i < mainTokens.length; i++ ) {
            queryWithZeroLimit = queryWithZeroLimit + mainTokens[i] + " ";
          }
        }
      } else {
        //None of the above cases: insert "TOP 0" after the first word.
        queryOperation = mainTokens[0];
        // Example: "SELECT a FROM t" becomes "SELECT TOP 0 a FROM t ".
        queryWithZeroLimit = queryWithZeroLimit + queryOperation + " TOP 0 ";
        for (int i = 1; i < mainTokens.length; i++ ) {
          queryWithZeroLimit = queryWithZeroLimit + mainTokens[i] + " ";
        }
      }
    }catch(Exception ex)
    {
      CoreUtils.postWarning(
                ex,
                hiveClient.getWarningListener(),
                WarningCode.GENERAL_WARNING,
                HiveCommonJDBC.HIVE_ERROR,
                HiveJDBCMessageKey.DATABASE_TABLE_GENERAL_ERR.name(),
                "query is not valid");
      queryWithZeroLimit = query;
    }
    return queryWithZeroLimit;
  }
}
