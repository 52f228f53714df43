/*
 * Configures PostgreSQL through the shared handler steps unchanged, supplying only its variant.
 */
package com.zoho.creator.op.db.handler;

import com.zoho.creator.op.db.variant.PGSQLVariant;

public class PGSQLHandler extends DBConfigurationHandler<PGSQLVariant> {

    public PGSQLHandler() {
        super(new PGSQLVariant());
    }
}
