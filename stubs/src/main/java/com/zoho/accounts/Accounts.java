// Stand-in for the accounts REST client: app accounts posted to an account are kept in memory and
// get a new id; template URIs name the account and app account they point at.
package com.zoho.accounts;

import com.zoho.resource.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class Accounts {
    private static final Logger LOGGER = Logger.getLogger(Accounts.class.getName());
    private static final Map<String, List<AccountsProto.Account.AppAccount>> APP_ACCOUNTS = new ConcurrentHashMap<>();

    public static class RESOURCE {
        public static class APPACCOUNT {
            public static final String APP_NAME = "APP_NAME";
        }
    }

    public static AppAccountURI getAppAccountURI(String zaid) {
        return new AppAccountURI(zaid);
    }

    public static TemplateURI getTemplateURI(String zaid, String zaaid) {
        return new TemplateURI(zaid, zaaid);
    }

    public static class AppAccountURI {
        private final String zaid;

        AppAccountURI(String zaid) {
            this.zaid = zaid;
        }

        public Result POST(AccountsProto.Account.AppAccount appAccount) {
            APP_ACCOUNTS.computeIfAbsent(zaid, k -> new ArrayList<>()).add(appAccount);
            String zaaid = UUID.randomUUID().toString();
            LOGGER.info("App account " + appAccount.getAppName() + " added to " + zaid + " as " + zaaid);
            return new Result(zaaid);
        }
    }

    public static class Result {
        private final String resourceInstance;

        Result(String resourceInstance) {
            this.resourceInstance = resourceInstance;
        }

        public String getResourceInstance() {
            return resourceInstance;
        }
    }

    public static class TemplateURI {
        private final String zaid;
        private final String zaaid;
        private Criteria criteria;

        TemplateURI(String zaid, String zaaid) {
            this.zaid = zaid;
            this.zaaid = zaaid;
        }

        public QueryString getQueryString() {
            return new QueryString(this);
        }

        @Override
        public String toString() {
            return zaid + "/" + zaaid + (criteria == null ? "" : "?" + criteria);
        }
    }

    public static class QueryString {
        private final TemplateURI uri;

        QueryString(TemplateURI uri) {
            this.uri = uri;
        }

        public QueryString setCriteria(Criteria criteria) {
            uri.criteria = criteria;
            return this;
        }

        public TemplateURI build() {
            return uri;
        }
    }
}
