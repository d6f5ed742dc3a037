/*
 * Groups Jackson binding types for push message payloads. Each holds a string type and a data
 * payload whose class differs by kind: a Policy, an asker, an activity link, a module channel id,
 * an article item, or an untyped value. All of them ignore unknown JSON properties, so extra
 * fields in a message do not make binding fail.
 */
package com.jalsalin.utils.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsalin.module.Policy;

public class PushMsgData {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PushPolicyDetail {
        @JsonProperty("type")
        public String type;

        @JsonProperty("data")
        public Policy data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PushAskerContent {
        @JsonProperty("type")
        public String type;

        @JsonProperty("data")
        public HttpResponseData.AskerListRes.Asker data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PushActivityContent {
        @JsonProperty("type")
        public String type;
        @JsonProperty("data")
        public PushActivityData data;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public class PushActivityData {
            /**
             * Maps the JSON key html5_url onto the camel-case field; channel_id below is renamed
             * the same way.
             */
            @JsonProperty("html5_url")
            public String html5Url;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PushModuleContent {
        @JsonProperty("type")
        public String type;
        @JsonProperty("data")
        public PushModuleData data;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public class PushModuleData {
            @JsonProperty("channel_id")
            public String channelId;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PushArticleContent {
        @JsonProperty("type")
        public String type;

        @JsonProperty("data")
        public HttpResponseData.ArticleItem data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PushCustomContent {
        @JsonProperty("type")
        public String type;

        /**
         * Declared as Object, so Jackson binds whatever JSON arrives to its default untyped forms
         * such as maps, lists, strings or numbers.
         */
        @JsonProperty("data")
        public Object data;
    }

}
