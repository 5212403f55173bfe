/*
 * Supplies the DataSource that HSFConfig uses when no JNDI name is configured.
 */
package com.caldanor.hsf.service.common;

import javax.sql.DataSource;

public interface IDataSource {

    DataSource getDataSource();

}
