package kd.bos.gptas.adapter.vectordb.milvus.config;

import kd.bos.encrypt.Encrypters;
import kd.bos.session.SystemPropertyUtils;

/**
 * Configuration class for Milvus vector store.
 */
public class MilvusConfig {

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final int dimension;
    private final String embeddingName;
    private final long connectTimeoutMillis;
    private final long operationTimeoutMillis;

    /**
     * Creates a Builder populated from the tenant's system properties.
     *
     * @param tenantId tenant whose properties are read
     * @return new Builder instance
     * @throws IllegalStateException if host, user or password is missing
     */
    public static Builder fromSystemProperties(String tenantId) {
        // Only host, port, user and password are read per tenant. Dimension, embedding name and
        // timeouts keep the Builder defaults unless the caller sets them on the returned Builder
        // before build().
        String host = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
        // Falls back to 19530 when the tenant has no milvus.port, the same value as the Builder
        // default.
        int port = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530);
        String username = SystemPropertyUtils.getProptyByTenant("milvus.user", tenantId);
        String password = SystemPropertyUtils.getProptyByTenant("milvus.passwd", tenantId);

        // Validate required properties
        if (isEmpty(host) || isEmpty(username) || isEmpty(password)) {
            throw new IllegalStateException(
                    "Milvus configuration is incomplete. Required: milvus.host, milvus.user, milvus.passwd");
        }

        return new Builder()
                .host(host)
                .port(port)
                .username(username)
                .password(decodePassword(password));
    }

    private static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Decodes a value that Encrypters recognises as encrypted. Any other value is returned
     * unchanged and used as plain text.
     */
    private static String decodePassword(String password) {
        if (Encrypters.isEncrypted(password)) {
            return Encrypters.decode(password);
        } else {
            return password;
        }
    }

    /**
     * Private constructor to enforce builder usage.
     */
    private MilvusConfig(Builder builder) {
        // Copies the builder values without checks. A config built straight from a Builder may
        // have a null host, username, password or embedding name.
        this.host = builder.host;
        this.port = builder.port;
        this.username = builder.username;
        this.password = builder.password;
        this.dimension = builder.dimension;
        this.embeddingName = builder.embeddingName;
        this.connectTimeoutMillis = builder.connectTimeoutMillis;
        this.operationTimeoutMillis = builder.operationTimeoutMillis;
    }

    /**
     * Returns the host of the Milvus instance.
     *
     * @return Milvus host
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Returns the port of the Milvus instance.
     *
     * @return Milvus port
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Returns the username for Milvus authentication.
     *
     * @return Milvus username
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Returns the password for Milvus authentication.
     *
     * @return Milvus password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Returns the dimension of the vectors.
     *
     * @return vector dimension
     */
    public int getDimension() {
        return this.dimension;
    }

    /**
     * Returns the embedding model name.
     *
     * @return embedding model name
     */
    public String getEmbeddingName() {
        return this.embeddingName;
    }

    /**
     * Returns the connection timeout in milliseconds.
     *
     * @return connection timeout
     */
    public long getConnectTimeoutMillis() {
        return this.connectTimeoutMillis;
    }

    /**
     * Returns the operation timeout in milliseconds.
     *
     * @return operation timeout
     */
    public long getOperationTimeoutMillis() {
        return this.operationTimeoutMillis;
    }

    /**
     * Builder for MilvusConfig.
     */
    public static class Builder {
        private String host;
        /**
         * Defaults: port 19530; dimension 1536, which every stored vector must match; connect
         * timeout 180000 ms = 3 minutes; operation timeout 120000 ms = 2 minutes.
         */
        private int port = 19530;
        private String username;
        private String password;
        private int dimension = 1536;
        /**
         * Has no default, so it stays null unless set. It becomes the last part of the collection
         * name used by MilvusVectorStore.
         */
        private String embeddingName;
        private long connectTimeoutMillis = 180000;
        private long operationTimeoutMillis = 120000;

        /**
         * Sets the host for Milvus connection.
         *
         * @param host Milvus host
         * @return this builder instance
         */
        public Builder host(String host) {
            this.host = host;
            return this;
        }

        /**
         * Sets the port for Milvus connection.
         *
         * @param port Milvus port
         * @return this builder instance
         */
        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * Sets the username for authentication.
         *
         * @param username Milvus username
         * @return this builder instance
         */
        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * Sets the password for authentication.
         *
         * @param password Milvus password
         * @return this builder instance
         */
        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Sets the vector dimension.
         *
         * @param dimension vector dimension
         * @return this builder instance
         */
        public Builder dimension(int dimension) {
            this.dimension = dimension;
            return this;
        }

        /**
         * Sets the embedding model name.
         *
         * @param embeddingName embedding model name
         * @return this builder instance
         */
        public Builder embeddingName(String embeddingName) {
            this.embeddingName = embeddingName;
            return this;
        }

        /**
         * Sets the connection timeout.
         *
         * @param connectTimeoutMillis connection timeout in milliseconds
         * @return this builder instance
         */
        public Builder connectTimeoutMillis(long connectTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
            return this;
        }

        /**
         * Sets the operation timeout.
         *
         * @param operationTimeoutMillis operation timeout in milliseconds
         * @return this builder instance
         */
        public Builder operationTimeoutMillis(long operationTimeoutMillis) {
            this.operationTimeoutMillis = operationTimeoutMillis;
            return this;
        }

        /**
         * Builds the configuration instance.
         *
         * @return configured MilvusConfig
         */
        public MilvusConfig build() {
            // Performs no validation. Only fromSystemProperties rejects a missing host, user or
            // password.
            return new MilvusConfig(this);
        }
    }
}
