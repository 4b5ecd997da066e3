/*
 * Holds the settings that Spring Boot binds from properties under the application prefix. They are
 * grouped into nested holders for a local server id, HTTP timeouts and connection lifetimes,
 * broker address and retries, topic names, task intervals, and the device connection with its
 * endpoint paths, plus CORS and server settings kept in Spring's own types. Each group is created
 * once with the outer object and is never replaced, so binding fills the existing instances
 * through their setters and callers can keep a reference to a group. Fields with initializers keep
 * those values when a property is absent; the rest stay null, or zero for primitives.
 */
package br.com.britetia.integration.facial.hikvision.module.config;

import br.com.britetia.integration.facial.hikvision.module.enumerator.ServerType;

import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.web.cors.CorsConfiguration;

/**
 * Binds keys under application using relaxed names, so
 * application.http.connection-timeout-in-millis sets connectionTimeoutInMillis; keys that match no
 * field are skipped instead of failing startup.
 */
@ConfigurationProperties(prefix = "application", ignoreUnknownFields = true)
public class ApplicationProperties {
    /**
     * Declared final and built eagerly, like every group here: the binder reaches it through the
     * getter and calls the group's setters, which is why the group itself has no setter.
     */
    private final LocalServer localServer = new LocalServer();

    public LocalServer getLocalServer() {
        return localServer;
    }

    private final Http http = new Http();

    public Http getHttp() {
        return http;
    }

    private final Broker broker = new Broker();

    public Broker getBroker() {
        return broker;
    }

    private final Topic topic = new Topic();

    public Topic getTopic() {
        return topic;
    }

    private final Task task = new Task();

    public Task getTask() {
        return task;
    }

    private final Hikvision hikvision = new Hikvision();

    public Hikvision getHikvision() {
        return hikvision;
    }

    /**
     * Binds application.cors.* onto a Spring CorsConfiguration through that class's own setters,
     * so each list or flag stays unset until it is configured.
     */
    private final CorsConfiguration cors = new CorsConfiguration();

    public CorsConfiguration getCors() {
        return cors;
    }

    /**
     * A separate ServerProperties instance bound from application.server.*, not the one Spring
     * Boot binds from the server prefix, so values set here do not reconfigure the embedded server
     * by themselves.
     */
    private final ServerProperties server = new ServerProperties();

    public ServerProperties getServer() {
        return server;
    }

    public static class LocalServer {
        /**
         * Primitive, so an unset application.local-server.id reads as 0 rather than null.
         */
        private int id;

        public int getId() {
            return id;
        }

        public void setId(final int id) {
            this.id = id;
        }
    }

    /**
     * Timeouts are int milliseconds and connection lifetimes are long milliseconds or seconds,
     * each with a default for a missing property; the unit lives only in the field name, so a
     * value given in the wrong unit is taken as is.
     */
    public static class Http {
        /**
         * Defaults: 3000 ms to connect, 1000 ms socket, 3000 ms read and 3000 ms response.
         */
        private int connectionTimeoutInMillis = 3000;
        private int socketTimeoutInMillis = 1000;
        private int readTimeoutInMillis = 3000;
        private int responseTimeoutInMillis = 3000;
        /**
         * Milliseconds, while the two fields below are seconds: 120 s keep-alive and 20 s idle
         * eviction by default.
         */
        private long validateAfterInactivityMillis = 2000L;
        private long keepAliveSeconds = 120L;
        private long evictIdleSeconds = 20L;

        public int getConnectionTimeoutInMillis() {
            return this.connectionTimeoutInMillis;
        }

        public int getSocketTimeoutInMillis() {
            return this.socketTimeoutInMillis;
        }

        public int getReadTimeoutInMillis() {
            return this.readTimeoutInMillis;
        }

        public int getResponseTimeoutInMillis() {
            return this.responseTimeoutInMillis;
        }

        public long getValidateAfterInactivityMillis() {
            return this.validateAfterInactivityMillis;
        }

        public long getKeepAliveSeconds() {
            return keepAliveSeconds;
        }

        public long getEvictIdleSeconds() {
            return evictIdleSeconds;
        }

        public void setConnectionTimeoutInMillis(final int connectionTimeoutInMillis) {
            this.connectionTimeoutInMillis = connectionTimeoutInMillis;
        }

        public void setSocketTimeoutInMillis(final int socketTimeoutInMillis) {
            this.socketTimeoutInMillis = socketTimeoutInMillis;
        }

        public void setReadTimeoutInMillis(final int readTimeoutInMillis) {
            this.readTimeoutInMillis = readTimeoutInMillis;
        }

        public void setResponseTimeoutInMillis(final int responseTimeoutInMillis) {
            this.responseTimeoutInMillis = responseTimeoutInMillis;
        }

        public void setValidateAfterInactivityMillis(final long validateAfterInactivityMillis) {
            this.validateAfterInactivityMillis = validateAfterInactivityMillis;
        }

        public void setKeepAliveSeconds(final long keepAliveSeconds) {
            this.keepAliveSeconds = keepAliveSeconds;
        }

        public void setEvictIdleSeconds(final long evictIdleSeconds) {
            this.evictIdleSeconds = evictIdleSeconds;
        }
    }

    /**
     * Host and port have no default, and port is a boxed Integer that reads null when unset, so
     * any caller that unboxes it needs the property present.
     */
    public static class Broker {
        private String host;
        private Integer port;
        /**
         * Boxed, defaulting to 5 attempts and a 500 ms delay on error.
         */
        private Integer maxAttempts = 5;
        private Long delayOnErrorInMillis = 500L;

        public String getHost() {
            return host;
        }

        public Integer getPort() {
            return port;
        }

        public Integer getMaxAttempts() {
            return maxAttempts;
        }

        public Long getDelayOnErrorInMillis() {
            return delayOnErrorInMillis;
        }

        public void setHost(final String host) {
            this.host = host;
        }

        public void setPort(final Integer port) {
            this.port = port;
        }

        public void setMaxAttempts(final Integer maxAttempts) {
            this.maxAttempts = maxAttempts;
        }

        public void setDelayOnErrorInMillis(final Long delayOnErrorInMillis) {
            this.delayOnErrorInMillis = delayOnErrorInMillis;
        }
    }

    /**
     * Topic names, all null until configured; none has a default, so each topic that is used must
     * be set in the properties.
     */
    public static class Topic {
        private String status;
        private String keepAlive;
        private String systemCallback;
        private String systemCallbackResponse;

        public String getStatus() {
            return status;
        }

        public String getKeepAlive() {
            return this.keepAlive;
        }

        public String getSystemCallback() {
            return systemCallback;
        }

        public String getSystemCallbackResponse() {
            return systemCallbackResponse;
        }

        public void setStatus(final String status) {
            this.status = status;
        }

        public void setKeepAlive(final String keepAlive) {
            this.keepAlive = keepAlive;
        }

        public void setSystemCallback(final String systemCallback) {
            this.systemCallback = systemCallback;
        }

        public void setSystemCallbackResponse(final String systemCallbackResponse) {
            this.systemCallbackResponse = systemCallbackResponse;
        }
    }

    /**
     * Three intervals in milliseconds, boxed and without defaults, so an unset one reads null;
     * anything scheduling with them needs the property set or must handle null.
     */
    public static class Task {
        private Long loginAuthCheckInMillis;
        private Long moduleStatusPublishInMillis;
        private Long mqttConnectionCheckInMillis;

        public Long getLoginAuthCheckInMillis() {
            return loginAuthCheckInMillis;
        }

        public Long getModuleStatusPublishInMillis() {
            return moduleStatusPublishInMillis;
        }

        public Long getMqttConnectionCheckInMillis() {
            return mqttConnectionCheckInMillis;
        }

        public void setLoginAuthCheckInMillis(final Long loginAuthCheckInMillis) {
            this.loginAuthCheckInMillis = loginAuthCheckInMillis;
        }

        public void setModuleStatusPublishInMillis(final Long moduleStatusPublishInMillis) {
            this.moduleStatusPublishInMillis = moduleStatusPublishInMillis;
        }

        public void setMqttConnectionCheckInMillis(final Long mqttConnectionCheckInMillis) {
            this.mqttConnectionCheckInMillis = mqttConnectionCheckInMillis;
        }
    }

    /**
     * Device connection settings: the protocol, whether it is secured, the server type, a group id
     * and the nested endpoint paths.
     */
    public static class Hikvision {

        private final Endpoint endpoint = new Endpoint();

        private String protocol;
        /**
         * Primitive flag defaulting to false, which leaves the protocol unchanged.
         */
        private boolean secured;
        /**
         * Keeps this preset ServerType when the property is absent; a configured value must name
         * one of that enum's constants.
         */
        private ServerType serverType = ServerType.HIKVISION_PAD;
        private String groupId;

        /**
         * Derives the scheme from two properties: protocol http with secured true yields https,
         * while secured false keeps http. The raw value is never returned, so protocol should be
         * set without the trailing s.
         */
        public String getProtocol() {
            return protocol + (secured ? "s" : "");
        }

        public Endpoint getEndpoint() {
            return endpoint;
        }

        public boolean isSecured() {
            return secured;
        }

        public ServerType getServerType() {
            return serverType;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setProtocol(final String protocol) {
            this.protocol = protocol;
        }

        public void setSecured(final boolean secured) {
            this.secured = secured;
        }

        public void setServerType(final ServerType serverType) {
            this.serverType = serverType;
        }

        public void setGroupId(final String groupId) {
            this.groupId = groupId;
        }

        /**
         * One path string per device operation, all null until configured; no operation has a
         * default path, so each one used needs its property set.
         */
        public static class Endpoint {
            private String loginAuthCheck;
            private String getSubjectById;
            private String getSubjectList;
            private String updateSubject;
            private String saveSubject;
            private String deleteSubject;
            private String saveSubjectPhoto;
            private String deleteSubjectPhoto;
            private String cardInfoSetup;
            private String cardInfoRecord;
            private String cardInfoDelete;
            private String alertStreamCallback;
            private String registerSystemCallback;
            private String maskDetection;
            private String takePhoto;
            private String startDeleteAllSubjects;
            private String checkDeleteAllSubjectsProcess;
            private String getDeviceInfo;

            public String getLoginAuthCheck() {
                return loginAuthCheck;
            }

            /**
             * Getters keep the get prefix of the field, giving getGetSubjectById; the binder
             * derives the key from the setter, so the key ends in endpoint.get-subject-by-id.
             */
            public String getGetSubjectById() {
                return getSubjectById;
            }

            public String getGetSubjectList() {
                return getSubjectList;
            }

            public String getUpdateSubject() {
                return updateSubject;
            }

            public String getSaveSubject() {
                return saveSubject;
            }

            public String getDeleteSubject() {
                return deleteSubject;
            }

            public String getSaveSubjectPhoto() {
                return saveSubjectPhoto;
            }

            public String getDeleteSubjectPhoto() {
                return deleteSubjectPhoto;
            }

            public String getCardInfoSetup() {
                return cardInfoSetup;
            }

            public String getCardInfoRecord() {
                return cardInfoRecord;
            }

            public String getCardInfoDelete() {
                return cardInfoDelete;
            }

            public String getAlertStreamCallback() {
                return alertStreamCallback;
            }

            public String getRegisterSystemCallback() {
                return registerSystemCallback;
            }

            public String getMaskDetection() {
                return maskDetection;
            }

            public String getTakePhoto() {
                return takePhoto;
            }

            public String getStartDeleteAllSubjects() {
                return startDeleteAllSubjects;
            }

            public String getCheckDeleteAllSubjectsProcess() {
                return checkDeleteAllSubjectsProcess;
            }

            public String getGetDeviceInfo() {
                return getDeviceInfo;
            }

            public void setLoginAuthCheck(final String loginAuthCheck) {
                this.loginAuthCheck = loginAuthCheck;
            }

            public void setGetSubjectById(final String getSubjectById) {
                this.getSubjectById = getSubjectById;
            }

            public void setGetSubjectList(final String getSubjectList) {
                this.getSubjectList = getSubjectList;
            }

            public void setUpdateSubject(final String updateSubject) {
                this.updateSubject = updateSubject;
            }

            public void setSaveSubject(final String saveSubject) {
                this.saveSubject = saveSubject;
            }

            public void setDeleteSubject(final String deleteSubject) {
                this.deleteSubject = deleteSubject;
            }

            public void setSaveSubjectPhoto(final String saveSubjectPhoto) {
                this.saveSubjectPhoto = saveSubjectPhoto;
            }

            public void setDeleteSubjectPhoto(final String deleteSubjectPhoto) {
                this.deleteSubjectPhoto = deleteSubjectPhoto;
            }

            public void setCardInfoSetup(final String cardInfoSetup) {
                this.cardInfoSetup = cardInfoSetup;
            }

            public void setCardInfoRecord(final String cardInfoRecord) {
                this.cardInfoRecord = cardInfoRecord;
            }

            public void setCardInfoDelete(final String cardInfoDelete) {
                this.cardInfoDelete = cardInfoDelete;
            }

            public void setAlertStreamCallback(final String alertStreamCallback) {
                this.alertStreamCallback = alertStreamCallback;
            }

            public void setRegisterSystemCallback(final String registerSystemCallback) {
                this.registerSystemCallback = registerSystemCallback;
            }

            public void setMaskDetection(final String maskDetection) {
                this.maskDetection = maskDetection;
            }

            public void setTakePhoto(final String takePhoto) {
                this.takePhoto = takePhoto;
            }

            public void setStartDeleteAllSubjects(final String startDeleteAllSubjects) {
                this.startDeleteAllSubjects = startDeleteAllSubjects;
            }

            public void setCheckDeleteAllSubjectsProcess(final String checkDeleteAllSubjectsProcess) {
                this.checkDeleteAllSubjectsProcess = checkDeleteAllSubjectsProcess;
            }

            public void setGetDeviceInfo(final String getDeviceInfo) {
                this.getDeviceInfo = getDeviceInfo;
            }
        }
    }
}
