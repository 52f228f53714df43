// Stand-in for the accounts protocol messages: plain app account and template values with their
// builders, as the hosted BIService builds them.
package com.zoho.accounts;

public class AccountsProto {
    public static class Account {
        public static class AppAccount {
            private String appName;
            private String screenName;
            private int serviceType;

            public String getAppName() {
                return appName;
            }

            public static Builder newBuilder() {
                return new Builder();
            }

            public static class Builder {
                private final AppAccount appAccount = new AppAccount();

                public Builder setAppName(String appName) {
                    appAccount.appName = appName;
                    return this;
                }

                public Builder setScreenName(String screenName) {
                    appAccount.screenName = screenName;
                    return this;
                }

                public Builder setServiceType(int serviceType) {
                    appAccount.serviceType = serviceType;
                    return this;
                }

                public AppAccount build() {
                    return appAccount;
                }
            }

            public static class Template {
                private String templateHtml;
                private String templateName;
                private int templateType;

                public String getTemplateHtml() {
                    return templateHtml;
                }

                public String getTemplateName() {
                    return templateName;
                }

                public static Builder newBuilder() {
                    return new Builder();
                }

                public static class Builder {
                    private final Template template = new Template();

                    public Builder setTemplateHtml(String templateHtml) {
                        template.templateHtml = templateHtml;
                        return this;
                    }

                    public Builder setTemplateName(String templateName) {
                        template.templateName = templateName;
                        return this;
                    }

                    public Builder setTemplateType(int templateType) {
                        template.templateType = templateType;
                        return this;
                    }

                    public Template build() {
                        return template;
                    }
                }
            }
        }
    }
}
