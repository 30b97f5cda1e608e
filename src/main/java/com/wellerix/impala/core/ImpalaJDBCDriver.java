/*
 * Impala driver built on the shared Hive driver class. It gives the framework its Impala
 * environment, a HiveServer2 client factory, an insert query generator and a query translator, and
 * installs a custom type coercion table. The factory and generator are static: each is created
 * once when the class loads and returned on every call. Environments and translators are created
 * anew on each call.
 */
package com.wellerix.impala.core;

import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.hivecommon.api.HiveServer2ClientFactory;
import com.wellerix.hivecommon.api.IHiveClientFactory;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.dataengine.HiveJDBCCoercionHandler;
import com.wellerix.hivecommon.model.TypeCoercionMap;
import com.wellerix.hivecommon.querytranslation.IQueryGenerator;
import com.wellerix.hivecommon.querytranslation.IQueryTranslator;
import com.wellerix.impala.querytranslation.ImpalaInsertQueryGenerator;
import com.wellerix.impala.querytranslation.ImpalaQueryTranslator;
import com.wellerix.support.exceptions.ErrorException;

public class ImpalaJDBCDriver extends HiveJDBCCommonDriver
{
  /**
   * Created once for the class and shared by every driver instance, since getClientFactory returns
   * this object rather than a new one.
   */
  private static IHiveClientFactory s_factory = new HiveServer2ClientFactory();
  /**
   * A single generator object, returned by every call to getQueryGenerator, so whatever calls
   * generate on it uses the same instance.
   */
  private static IQueryGenerator s_generator = new ImpalaInsertQueryGenerator();

  public ImpalaJDBCDriver() throws ErrorException
  {
    // Passes three fixed names to the base driver, which handles the rest of the setup.
    super("ImpalaJDBCDriver", "Impala", "ImpalaJDBC_driver");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IEnvironment createEnvironment() throws ErrorException
  {
    // Each call gives a fresh environment bound to this driver instance.
    return new ImpalaJDBCEnvironment(this);
  }

  @Override
  public IHiveClientFactory getClientFactory()
  {
    return s_factory;
  }

  @Override
  public IQueryGenerator getQueryGenerator()
  {
    // Returns the static instance, so repeated calls yield the same object.
    return s_generator;
  }
  
  @Override
  public IQueryTranslator getQueryTranslator()
  {
    // Unlike the generator, a new translator is built on every call, so no translator object is
    // shared between callers.
    return new ImpalaQueryTranslator();
  }

  /**
   * Assigns a new 36-entry array to s_typeCoercionMapping, replacing whatever array it held. The
   * entries pair each of four string-like left types (VARCHAR, LONGVARCHAR, type code -10 and
   * NVARCHAR) with each of nine numeric right types, from TINYINT through DOUBLE. Every entry uses
   * OP_UNION, keeps the string type as its target and is marked reversible. For example, VARCHAR
   * with INTEGER gives VARCHAR, and NVARCHAR with DECIMAL gives NVARCHAR. The four groups list the
   * numeric types in the same order, so a new numeric type needs one row in each group to keep
   * them parallel.
   */
  @Override
  public void setCustomTypeCoercion(){

    //Specify custom type coercion for the driver
    s_typeCoercionMapping = new TypeCoercionMap[]{
      //Varchar
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.VARCHAR, java.sql.Types.TINYINT, java.sql.Types.VARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.VARCHAR, java.sql.Types.SMALLINT, java.sql.Types.VARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.VARCHAR, java.sql.Types.INTEGER, java.sql.Types.VARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.VARCHAR, java.sql.Types.BIGINT, java.sql.Types.VARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.VARCHAR, java.sql.Types.NUMERIC, java.sql.Types.VARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.VARCHAR, java.sql.Types.DECIMAL, java.sql.Types.VARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.VARCHAR, java.sql.Types.REAL, java.sql.Types.VARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.VARCHAR, java.sql.Types.FLOAT, java.sql.Types.VARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.VARCHAR, java.sql.Types.DOUBLE, java.sql.Types.VARCHAR, true),
      //Long varchar
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.LONGVARCHAR, java.sql.Types.TINYINT, java.sql.Types.LONGVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.LONGVARCHAR, java.sql.Types.SMALLINT, java.sql.Types.LONGVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.LONGVARCHAR, java.sql.Types.INTEGER, java.sql.Types.LONGVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.LONGVARCHAR, java.sql.Types.BIGINT, java.sql.Types.LONGVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.LONGVARCHAR, java.sql.Types.NUMERIC, java.sql.Types.LONGVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.LONGVARCHAR, java.sql.Types.DECIMAL, java.sql.Types.LONGVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.LONGVARCHAR, java.sql.Types.REAL, java.sql.Types.LONGVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.LONGVARCHAR, java.sql.Types.FLOAT, java.sql.Types.LONGVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.LONGVARCHAR, java.sql.Types.DOUBLE, java.sql.Types.LONGVARCHAR, true),
      //Type code -10 (no java.sql.Types constant)
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, java.sql.Types.TINYINT, -10, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, java.sql.Types.SMALLINT, -10, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, java.sql.Types.INTEGER, -10, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, java.sql.Types.BIGINT, -10, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, java.sql.Types.NUMERIC, -10, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, java.sql.Types.DECIMAL, -10, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, java.sql.Types.REAL, -10, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, java.sql.Types.FLOAT, -10, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, -10, java.sql.Types.DOUBLE, -10, true),
      //nVarchar
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.NVARCHAR, java.sql.Types.TINYINT, java.sql.Types.NVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.NVARCHAR, java.sql.Types.SMALLINT, java.sql.Types.NVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.NVARCHAR, java.sql.Types.INTEGER, java.sql.Types.NVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.NVARCHAR, java.sql.Types.BIGINT, java.sql.Types.NVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.NVARCHAR, java.sql.Types.NUMERIC, java.sql.Types.NVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.NVARCHAR, java.sql.Types.DECIMAL, java.sql.Types.NVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.NVARCHAR, java.sql.Types.REAL, java.sql.Types.NVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.NVARCHAR, java.sql.Types.FLOAT, java.sql.Types.NVARCHAR, true),
      new TypeCoercionMap(HiveJDBCCoercionHandler.CoercionOp.OP_UNION, java.sql.Types.NVARCHAR, java.sql.Types.DOUBLE, java.sql.Types.NVARCHAR, true),

    };
  }
}
