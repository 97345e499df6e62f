/*
 * Holds the string keys shared by stream relay connectors: type identifiers for file, FTP, SFTP
 * and SCP sources and sinks plus an attachment source, generic parameter names, attachment
 * properties and a progress-interval key. The per-connector names are aliases of the generic ones.
 * For example, FTP_SOURCE_HOST, SFTP_SINK_HOST and SCP_SOURCE_HOST all equal connection.host, so a
 * parameter looked up by either name yields the same entry.
 */
package com.glide.communications;

public class StreamRelayConstants {

    // **************
    // Type Identifiers for the connectors
    // **************
    public static final String ATTACHMENT_SOURCE = "AttachmentSource";
    /**
     * Each protocol has one source and one sink identifier, differing only in suffix; the
     * attachment connector appears only as a source.
     */
    public static final String FILE_SOURCE = "FileSource";
    public static final String FTP_SOURCE = "FTPSource";
    public static final String SFTP_SOURCE = "SFTPSource";
    public static final String SCP_SOURCE = "SCPSource";

    public static final String FILE_SINK = "FileSink";
    public static final String FTP_SINK = "FTPSink";
    public static final String SFTP_SINK = "SFTPSink";
    public static final String SCP_SINK = "SCPSink";

    // **************
    // Generic Sink/Source Parameters
    // **************
    public static final String STREAM_RELAY_VALUE = "value";
    public static final String STREAM_RELAY_BINARY = "binary";
    public static final String STREAM_RELAY_PATH = "path";
    /**
     * Dotted keys form groups, connection.* for the endpoint and user.* for login details, while
     * the other keys are single words.
     */
    public static final String STREAM_RELAY_PORT = "connection.port";
    public static final String STREAM_RELAY_HOST = "connection.host";
    public static final String STREAM_RELAY_TYPE = "connection.type";
    public static final String STREAM_RELAY_USERNAME = "user.login";
    public static final String STREAM_RELAY_PASSWORD = "user.password";
    /**
     * Every *_CREDENTIAL_SYS_ID constant below repeats the literal "credentials" instead of
     * referencing this field, so all of them equal this key.
     */
    public static final String STREAM_RELAY_CREDENTIALS = "credentials";
    public static final String STREAM_RELAY_CREDENTIALS_TAG = "credential_tag";
    public static final String STREAM_RELAY_BUFFER_SIZE = "buffer_size";
    public static final String STREAM_RELAY_MAX_LENGTH = "max_length";
    public static final String STREAM_RELAY_ATTACHMENT_SYS_ID = "attachment_sys_id";
    public static final String STREAM_RELAY_FILE_SIZE = "file_size";
    public static final String STREAM_RELAY_DO_OUTPUT = "do.output";
    
    // **************
    // Sink/Source Generic Attachment Connector Properties
    // **************
    public static final String STREAM_RELAY_ATTACHMENT_TABLE_NAME = "attachment.table_name";
    /**
     * These keys share the attachment. prefix and are separate from the generic attachment_sys_id
     * key, which uses an underscore.
     */
    public static final String STREAM_RELAY_ATTACHMENT_TABLE_SYS_ID = "attachment.table_sys_id";
    public static final String STREAM_RELAY_ATTACHMENT_FILE_NAME = "attachment.file_name";
    public static final String STREAM_RELAY_ATTACHMENT_CONTENT_TYPE = "attachment.content_type";

    // **************
    // Sink/Source Misc Connector Properties
    // **************
    public static final String STREAM_RELAY_TRANSFER_PROGRESS_INTERVAL = "stream_relay_transfer_progress_interval";

    // **************
    // Input Parameters Attachment Source Attributes
    // **************
    public static final String ATTACHMENT_SOURCE_SYS_ID = STREAM_RELAY_ATTACHMENT_SYS_ID;

    // **************
    // Input Parameters File Source Attributes
    // **************
    public static final String FILE_SOURCE_PATH = STREAM_RELAY_PATH;

    // **************
    // Input Parameters FTP Source Attributes
    // **************
    public static final String FTP_SOURCE_HOST = STREAM_RELAY_HOST;
    /**
     * The port keys for FTP, SFTP and SCP, sources and sinks alike, all equal connection.port.
     */
    public static final String FTP_SOURCE_PORT = STREAM_RELAY_PORT;
    public static final String FTP_SOURCE_CREDENTIAL_SYS_ID = "credentials";
    /**
     * The path key is shared with the file source and sink, so local and remote paths are read
     * under the same path key.
     */
    public static final String FTP_SOURCE_PATH = STREAM_RELAY_PATH;

    // **************
    // Input Parameters SFTP Source Attributes
    // **************
    public static final String SFTP_SOURCE_HOST = STREAM_RELAY_HOST;
    public static final String SFTP_SOURCE_PORT = STREAM_RELAY_PORT;
    public static final String SFTP_SOURCE_CREDENTIAL_SYS_ID = "credentials";
    public static final String SFTP_SOURCE_PATH = STREAM_RELAY_PATH;

    // **************
    // Input Parameters SCP Source Attributes
    // **************
    public static final String SCP_SOURCE_HOST = STREAM_RELAY_HOST;
    public static final String SCP_SOURCE_PORT = STREAM_RELAY_PORT;
    public static final String SCP_SOURCE_CREDENTIAL_SYS_ID = "credentials";
    public static final String SCP_SOURCE_PATH = STREAM_RELAY_PATH;

    // **************
    // Output Parameters File Sink Attributes
    // **************
    public static final String FILE_SINK_PATH = STREAM_RELAY_PATH;

    // **************
    // Output Parameters FTP Sink Attributes
    // **************
    public static final String FTP_SINK_HOST = STREAM_RELAY_HOST;
    public static final String FTP_SINK_PORT = STREAM_RELAY_PORT;
    public static final String FTP_SINK_CREDENTIAL_SYS_ID = "credentials";
    public static final String FTP_SINK_PATH = STREAM_RELAY_PATH;

    // **************
    // Output Parameters SFTP Sink Attributes
    // **************
    public static final String SFTP_SINK_HOST = STREAM_RELAY_HOST;
    public static final String SFTP_SINK_PORT = STREAM_RELAY_PORT;
    public static final String SFTP_SINK_CREDENTIAL_SYS_ID = "credentials";
    public static final String SFTP_SINK_PATH = STREAM_RELAY_PATH;

    // **************
    // Output Parameters SCP Sink Attributes
    // **************
    public static final String SCP_SINK_HOST = STREAM_RELAY_HOST;
    public static final String SCP_SINK_PORT = STREAM_RELAY_PORT;
    public static final String SCP_SINK_CREDENTIAL_SYS_ID = "credentials";
    public static final String SCP_SINK_PATH = STREAM_RELAY_PATH;
    /**
     * Only the SCP sink defines a file-size alias, equal to file_size; no other connector here has
     * one.
     */
    public static final String SCP_SINK_FILE_SIZE = STREAM_RELAY_FILE_SIZE;
}
