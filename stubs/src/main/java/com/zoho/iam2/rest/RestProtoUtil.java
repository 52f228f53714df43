// Stand-in for the IAM REST protocol client: templates posted to a template URI are kept in memory.
package com.zoho.iam2.rest;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class RestProtoUtil {
    private static final Logger LOGGER = Logger.getLogger(RestProtoUtil.class.getName());
    private static final Map<String, AccountsProto.Account.AppAccount.Template> TEMPLATES = new ConcurrentHashMap<>();

    public static void POST(Accounts.TemplateURI uri, AccountsProto.Account.AppAccount.Template template) {
        TEMPLATES.put(uri + "#" + template.getTemplateName(), template);
        LOGGER.info("Template " + template.getTemplateName() + " (" + template.getTemplateHtml().length() + " chars) kept for " + uri);
    }
}
