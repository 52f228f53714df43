/*
 * Ties the MySQL variant to the handler API; configure, update and revert have empty bodies, so
 * calling them changes nothing.
 */
package com.zoho.creator.op.db.util;

import com.zoho.creator.op.db.variant.MySQLVariant;

/**
 * // TODO To be implemented
 *
 */
public class MySQLHandler extends DBConfigurationHandler<MySQLVariant> {
	
	public MySQLHandler() {
		super(new MySQLVariant());
	}
	
	@Override
	public void configure() {
	
	}
	
	@Override
	public void update() {
	
	}
	
	@Override
	public void revert() {
	
	}
	
}
