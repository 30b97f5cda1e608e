package com.wellerix.impala.core;

import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.IServerVersion;
import com.wellerix.hivecommon.IServerVersionUtils;

public class ImpalaJDBCServerVersionUtils implements IServerVersionUtils{
	
	@Override
	public int getIsTemporaryColIndex(IServerVersion version){
		// The index is fixed and does not depend on the version.
		return 1; //For Impala, column index 1: isTemporary will be checked to filter out all temporary tables and views
	}
	
	@Override
	public int getTableNameColIndex(IServerVersion version){
		return 0; //For Impala, column index 0: tableName will be checked against the input table name to filter out the table name
	}

	@Override
	public boolean usesTransportMode(){
		return false;
	}

	@Override
	public boolean supportsAsynchronousOperations(IServerVersion version) {
		return true;
	}

	@Override
	public boolean supportsComplexTypesInResults() {
		return false;
	}

  @Override
  public boolean supportsHttpTransportMode(IServerVersion version){
    return false;
  }

  @Override
  public boolean supportsV3Protocol(IServerVersion version){
    return false;
  }

  @Override
  public boolean supportsV6Protocol(IServerVersion version){
    // The cast throws ClassCastException if version is not an ImpalaJDBCServerVersion; a null
    // version throws NullPointerException in the switch. The same holds for every switch on
    // version below.
    switch ((ImpalaJDBCServerVersion) version) {
      case Im_2_0_0:
      case Im_2_0_1:
      case Im_2_1_0:
      case Im_2_2_0:
      case Im_2_3_0:
      case Im_2_4_0:
      case Im_2_5_0:
      case Im_2_6_0:
      case Im_2_7_0:
        return true;
      // All 1.x versions return false.
      default:
        return false;
    }
  }

  @Override
  public AuthMech resolveDefaultAuthMech(HiveJDBCSettings settings){
	  // The default is fixed and ignores the settings.
	  return AuthMech.NOAUTH;
  }

	@Override
	public boolean supportsDescribeTable(IServerVersion version){
		return true;
	}


	@Override
	public boolean supportsCharLength(IServerVersion version) {
		switch ((ImpalaJDBCServerVersion)version) {
			case Im_2_0_0:
			case Im_2_0_1:
			case Im_2_1_0:
			case Im_2_2_0:
			case Im_2_3_0:
			case Im_2_4_0:
			case Im_2_5_0:
			case Im_2_6_0:
			case Im_2_7_0:
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean supportsVarcharLength(IServerVersion version) {
		switch ((ImpalaJDBCServerVersion)version) {
			case Im_2_0_0:
			case Im_2_0_1:
			case Im_2_1_0:
			case Im_2_2_0:
			case Im_2_3_0:
			case Im_2_4_0:
			case Im_2_5_0:
			case Im_2_6_0:
			case Im_2_7_0:
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean supportsDecimalPrecisionAndScale(IServerVersion version) {
		switch ((ImpalaJDBCServerVersion)version) {
			case Im_2_0_0:
			case Im_2_0_1:
			case Im_2_1_0:
			case Im_2_2_0:
			case Im_2_3_0:
			case Im_2_4_0:
			case Im_2_5_0:
			case Im_2_6_0:
			case Im_2_7_0:
			// Decimal precision and scale are reported for 1.4.x as well as 2.x, unlike CHAR and
			// VARCHAR length, which are 2.x only.
			case Im_1_4_0:
			case Im_1_4_3:
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean supportsTypeBinary(IServerVersion version) {
		return false;
	}

	//Each time a new server version is released, the following switch block has to be updated accordingly to add
	//a condition to handle that version
	@Override
	public boolean supportsTypeChar(IServerVersion version) {
		switch ((ImpalaJDBCServerVersion)version) {
			case Im_2_0_0:
			case Im_2_0_1:
			case Im_2_1_0:
			case Im_2_2_0:
			case Im_2_3_0:
			case Im_2_4_0:
			case Im_2_5_0:
			case Im_2_6_0:
			case Im_2_7_0:
				return true;
			default:
				return false;
		}

	}

	@Override
	public boolean supportsTypeDate(IServerVersion version) {
		return false;
	}

	//Each time a new server version is released, the following switch block has to be updated accordingly to add
	//a condition to handle that version
	@Override
	public boolean supportsTypeDecimal(IServerVersion version) {
		switch ((ImpalaJDBCServerVersion)version) {
			case Im_2_0_0:
			case Im_2_0_1:
			case Im_2_1_0:
			case Im_2_2_0:
			case Im_2_3_0:
			case Im_2_4_0:
			case Im_2_5_0:
			case Im_2_6_0:
			case Im_2_7_0:
			case Im_1_4_0:
			case Im_1_4_3:
				return true;
			default:
				return false;
		}
	}

	//Each time a new server version is released, the following switch block has to be updated accordingly to append the new version as case to return TRUE
	//Support of Type Real is available on version 1.2.4 and later
	@Override
	public boolean supportsTypeReal(IServerVersion version)
	{
		switch ((ImpalaJDBCServerVersion)version) {
			case Im_2_0_0:
			case Im_2_0_1:
			case Im_2_1_0:
			case Im_2_2_0:
			case Im_2_3_0:
			case Im_2_4_0:
			case Im_2_5_0:
			case Im_2_6_0:
			case Im_2_7_0:
			case Im_1_4_0:
			case Im_1_4_3:
			// REAL is reported for 1.2.4 through 2.7.0; 1.0.1 through 1.2.3 fall to the default
			// and return false.
			case Im_1_2_4:
			case Im_1_3_0:
			case Im_1_3_1:
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean supportsTypeTimestamp(IServerVersion version) {
		return true;
	}

	//Each time a new server version is released, the following switch block has to be updated accordingly to add
	//a condition to handle that version
	@Override
	public boolean supportsTypeVarchar(IServerVersion version) {
		switch ((ImpalaJDBCServerVersion)version) {
			case Im_2_0_0:
			case Im_2_0_1:
			case Im_2_1_0:
			case Im_2_2_0:
			case Im_2_3_0:
			case Im_2_4_0:
			case Im_2_5_0:
			case Im_2_6_0:
			case Im_2_7_0:
				return true;
			default:
				return false;
		}
	}

	//Support of Complex Types is available on version 2.3.0 and later
	@Override
	public boolean supportsNestedDataTypes(IServerVersion version) {
		switch ((ImpalaJDBCServerVersion)version) {
			case Im_2_0_0:
			case Im_2_0_1:
			case Im_2_1_0:
			case Im_2_2_0:
				// 2.0.0 through 2.2.0 are listed explicitly but return the same false as the
				// default for 1.x versions.
				return false;
			case Im_2_3_0:
			case Im_2_4_0:
			case Im_2_5_0:
			case Im_2_6_0:
      case Im_2_7_0:
				return true;
			default:
				return false;
		}
	}

	//Union Types not supported
	@Override
	public boolean supportsUnionDataTypes(IServerVersion version) {
		return false;
	}

	@Override
	public boolean supportsDMLstatement(IServerVersion version) {
		return false;
	}

	@Override
	public boolean hqlSupportsDefaultOuterJoin(IServerVersion version){
		return false;
	}

	@Override
	public String supportsBackTickedAliases(IServerVersion version, String alias) {
		// The alias is wrapped as is; any backtick inside it is not escaped, e.g. a`b becomes
		// `a`b`.
		return "`" + alias + "`";
	}

	@Override
	public boolean needsInsertOptimization(IServerVersion version) {
		return true;
	}

	@Override
	public boolean supportI16BufferForSmallInt(IServerVersion version) {
		return true;
	}

	// Determine whether the server version supports pushdown get catalogs filter.
	@Override
	public boolean supportPushdownCatalogFilter(IServerVersion version) {
		switch ((ImpalaJDBCServerVersion)version) {
			// Do not support pushdown get catalogs filter for versions up to and including 1.2.4
			case Im_1_2_4:
			case Im_1_0_1:
			case Im_1_1_1:
			case Im_1_2_0:
			case Im_1_2_1:
			case Im_1_2_2:
			case Im_1_2_3:
				return false;
			// Support pushdown get catalogs filter for all the other versions
			default:
				return true;
		}
	}

	// Determine whether the server version supports aliasing in scalar functions.
	@Override
	public boolean supportsAliasingInScalarFun(IServerVersion version) {
		return true;
	}

	// Determine whether the server version supports GetColumns API.
	@Override
	public boolean supportsGetColumnsAPI(IServerVersion version) {
		return false;
	}

	// Determine whether the server version supports Query annotations.
	@Override
	public boolean supportsQueryCommentHints(IServerVersion version) {
		switch ((ImpalaJDBCServerVersion)version) {
			// Do not support query commentary hints for versions prior to 2.0
			case Im_1_4_0:
			case Im_1_4_3:
			case Im_1_2_4:
			case Im_1_3_0:
			case Im_1_3_1:
			case Im_1_0_1:
			case Im_1_1_1:
			case Im_1_2_0:
			case Im_1_2_1:
			case Im_1_2_2:
			case Im_1_2_3:
				return false;
			// Support query commentary hints for all the other versions
			default:
				return true;
		}
	}

	@Override
	public boolean isDisableLimitZeroForSimpleQuery() {
		return true;
	}

	/**
	 * Check whether the server version has unfixed or unsupported issues with NULL
	 * type metadata.
	 *
	 * @param version server version to be compared.
	 * @return true if the server version has an issue with NULL type metadata,
	 *         false otherwise.
	 */
	@Override
	public boolean hasIssueWithNullTypeMetadata(IServerVersion version)
	{
		switch ((ImpalaJDBCServerVersion)version) {
			// 1.3.1 and all 1.4.x and 2.x versions are not listed and report no issue.
			case Im_1_2_4:
			case Im_1_3_0:
			case Im_1_0_1:
			case Im_1_1_1:
			case Im_1_2_0:
			case Im_1_2_1:
			case Im_1_2_2:
			case Im_1_2_3:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Check whether the server version has unfixed or unsupported issues with NULL
	 * type data.
	 *
	 * @param version Server version to be compared.
	 * @return true if the server version has an issue with NULL type data, false
	 *         otherwise.
	 */
	@Override
	public boolean hasIssueWithNullTypeData(IServerVersion version)
	{
		switch ((ImpalaJDBCServerVersion)version) {
			// Versions 2.0.0 and 2.0.1 have the issue
			case Im_2_0_0:
			case Im_2_0_1:
				return true;
			// All other versions work as expected
			default:
				return false;
		}
	}

	@Override
	public boolean supportsGetSchemasAPI(IServerVersion version) {
		return true;
	}

	@Override
	public boolean supportsGetTablesAPI(IServerVersion version){
		return true;
	}

	@Override
	public boolean needsColumnTypeCastForInsert(IServerVersion version) {
		// The cast is needed exactly when CHAR length is supported, so this is true for all 2.x
		// versions and false for 1.x.
		return supportsCharLength(version);
	}

	@Override
	public boolean supportsTimeOnlyTimestamp(IServerVersion version) {
		return true;
	}

	@Override
	public boolean supportsDateOnlyTimestamp(IServerVersion version) {
		return true;
	}

	@Override
	public IServerVersion parseServerVersion(String fullServerName) {
		// A null fullServerName throws inside the try and is caught below, so it yields Im_2_7_0
		// rather than an exception.
		try {
		/*
		* Only the part before the first '-' holds the version number,
		* e.g. 2.5.0-alpha1 or 2.11.0-cdh6.x-SNAPSHOT
		*/

		String versionParts[] = fullServerName.split("-");
		String serverVersion = versionParts[0];
		String vs[] = serverVersion.split("\\.");
		// String.split never returns an empty array for a non-empty input, but an input of only
		// dots (e.g. "...") gives length 0 and lands here.
		if (vs.length < 1) {
			return ImpalaJDBCServerVersion.Im_1_0_1;
		}
		Integer major = 0;
		Integer minor = 0;
		Integer revision = 0;
		// A non-numeric major or minor (e.g. "abc.1") throws NumberFormatException, which the
		// outer catch maps to Im_2_7_0, unlike the revision, which falls back to 0.
		major = new Integer(vs[0]);
		if (vs.length >= 2) {
			minor = new Integer(vs[1]);
			if (vs.length >= 3) {
				try {
					revision = new Integer(vs[2]);
				} catch (NumberFormatException e) {
					// A non-numeric revision (e.g. "3p4") is treated as 0
					revision = 0;
				}
			}
		}
		// Integer values here come from parsing, so == compares against small int literals via
		// unboxing and is exact.
		if (major == 2) {
			if (minor == 0) {
				if (revision == 0) {
					return ImpalaJDBCServerVersion.Im_2_0_0;
				} else if (revision >= 1) {
					return ImpalaJDBCServerVersion.Im_2_0_1;
				}
			} else if (minor == 1) {
				return ImpalaJDBCServerVersion.Im_2_1_0;
			} else if (minor == 2) {
				return ImpalaJDBCServerVersion.Im_2_2_0;
			} else if (minor == 3) {
				return ImpalaJDBCServerVersion.Im_2_3_0;
			} else if (minor == 4) {
				//2.4.0
				return ImpalaJDBCServerVersion.Im_2_4_0;
			} else if (minor == 5) {
				return ImpalaJDBCServerVersion.Im_2_5_0;
			} else if (minor == 6) {
				return ImpalaJDBCServerVersion.Im_2_6_0;
			} else {
				// Every 2.x minor of 7 or more, e.g. 2.11.0, is treated as Im_2_7_0; a negative
				// minor also lands here.
				return ImpalaJDBCServerVersion.Im_2_7_0;
			}
		 // Major versions above 2 are mapped to the newest known version
		} else if (major > 2) {
			return ImpalaJDBCServerVersion.Im_2_7_0;
		} else if (major == 1) {
			if (minor == 0) {
				return ImpalaJDBCServerVersion.Im_1_0_1;
			} else if (minor == 1) {
				return ImpalaJDBCServerVersion.Im_1_1_1;
			} else if (minor == 2){
				if (revision == 0) {
					return ImpalaJDBCServerVersion.Im_1_2_0;
				} else if (revision == 1) {
					return ImpalaJDBCServerVersion.Im_1_2_1;
				} else if (revision == 2) {
					return ImpalaJDBCServerVersion.Im_1_2_2;
				} else if (revision == 3) {
					return ImpalaJDBCServerVersion.Im_1_2_3;
				}  else if (revision >= 4) {
					return ImpalaJDBCServerVersion.Im_1_2_4;
				}
			} else if (minor == 3) {
				if (revision == 0) {
					return ImpalaJDBCServerVersion.Im_1_3_0;
				} else if (revision >= 1) {
					return ImpalaJDBCServerVersion.Im_1_3_1;
				}
			} else if (minor == 4) {
              // Revisions 0 to 2 and negatives map to Im_1_4_0; 3 and above map to Im_1_4_3, so
              // "1.4.0-cdh5.1.2" yields Im_1_4_0 because only "1.4.0" is parsed.
              if (revision < 3) {
                //1.4.0-cdh5.1.2
				 return ImpalaJDBCServerVersion.Im_1_4_0;
              }
			  //1.4.3
			  else if (revision >= 3) {
		        return ImpalaJDBCServerVersion.Im_1_4_3;
			  }
			}
			else {
				//other 1.x minor versions are mapped to the newest 1.x version (1.4.3)
				return ImpalaJDBCServerVersion.Im_1_4_3;
			}
		}
  }
  catch (Exception ex) {
      // Unparsable version strings are treated as the newest known version
      return ImpalaJDBCServerVersion.Im_2_7_0;
	}

		//Fallback for versions not matched above
		return ImpalaJDBCServerVersion.Im_1_0_1;
	}

}
