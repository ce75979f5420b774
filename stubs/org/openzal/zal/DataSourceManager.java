// Stand-in for the host mail server's API (org.openzal.zal): hands out the importer of a data source.
package org.openzal.zal;

public class DataSourceManager
{
  public static DataImport getDataImport(DataSource dataSource)
  {
    return new DataImport(dataSource);
  }
}
