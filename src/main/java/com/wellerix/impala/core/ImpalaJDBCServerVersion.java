package com.wellerix.impala.core;

import com.wellerix.hivecommon.IServerVersion;

/**
 * Note:
 * The order that the members of this enum are defined allows easy comparison between
 * each other.
 * e.g. ImpalaJDBCServerVersion.Im_1_0_1.compareTo(ImpalaJDBCServerVersion.Im_1_1_1) < 0
 */
public enum ImpalaJDBCServerVersion implements IServerVersion
{
  Im_1_0_1,   // 1.0.1
  Im_1_1_1,   // 1.1.1
  Im_1_2_0,   // 1.2.0  
  Im_1_2_1,   // 1.2.1  
  Im_1_2_2,   // 1.2.2  
  Im_1_2_3,   // 1.2.3 
  Im_1_2_4,   // 1.2.4
  Im_1_3_0,   // 1.3.0
  Im_1_3_1,   // 1.3.1
  Im_1_4_0,   // 1.4.0 
  Im_1_4_3,   // 1.4.3
  Im_2_0_0,   // 2.0.0 
  Im_2_0_1,   // 2.0.1
  Im_2_1_0,   // 2.1.0 
  Im_2_2_0,   // 2.2.0
  Im_2_3_0,   // 2.3.0 
  Im_2_4_0,   // 2.4.0 
  Im_2_5_0,   // 2.5.0
  Im_2_6_0,   // 2.6.0
  Im_2_7_0,   // 2.7.0
  
}
