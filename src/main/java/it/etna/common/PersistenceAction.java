/*
 * Unit of work that Persistence runs on a shared transactional connection; its return value can
 * become the result.
 */
package it.etna.common;

import java.sql.Connection;

public interface PersistenceAction {

	public Object execute(Connection connection) throws Exception; 
	
}
