/*
 * Configures MySQL through the shared handler steps unchanged, supplying only its variant.
 */
package com.zoho.creator.op.db.handler;

import com.zoho.creator.op.db.variant.MySQLVariant;

public class MySQLHandler extends DBConfigurationHandler<MySQLVariant> {

    public MySQLHandler() {
        super(new MySQLVariant());
    }
}
