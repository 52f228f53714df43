// Stand-in for the encryption-at-rest key-encryption-key provider contract: create() makes the keys
// a new server needs.
package com.zoho.creator.ear.kek.provider;

import com.zoho.ear.common.util.EARException;

public interface EARKekProvider {
    void create() throws EARException;
}
