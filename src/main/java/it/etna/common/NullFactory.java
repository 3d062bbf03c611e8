/*
 * Spring factory bean whose product is always null, with a null object type, declared as a
 * singleton.
 */
package it.etna.common;

import org.springframework.beans.factory.FactoryBean;

public class NullFactory implements FactoryBean<Object> {

	@Override
	public Void getObject() throws Exception {
		
		return null;
		
	}

	public Class<Object> getObjectType() {
		
		return null;
		
	}

	public boolean isSingleton() {
		
		return true;
		
	}

}
