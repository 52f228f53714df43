var port = ':8443';
