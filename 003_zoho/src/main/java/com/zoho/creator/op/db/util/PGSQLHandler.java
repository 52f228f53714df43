/*
 * Ties the PostgreSQL variant to the handler API; configure, update and revert have empty bodies,
 * so calling them changes nothing.
 */
package com.zoho.creator.op.db.util;

import com.zoho.creator.op.db.variant.PGSQLVariant;

/**
 * //TODO To be implemented
 *
 */
public class PGSQLHandler extends DBConfigurationHandler<PGSQLVariant>{
	
	public PGSQLHandler() {
		super(new PGSQLVariant());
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
