package com.glide.transform.transformer;

import java.nio.channels.ReadableByteChannel;

/**
 * A source implementation for JDBC lookup responses in the following XML format:
 * <results>
	<result>
		<column_name>column_value</column_name>
	</result>
</results>
 */
public class JdbcStreamParserStrategy extends XmlStreamParserStrategy {

	/**
	 * Each /results/result element is one row; its child element names are the column names.
	 */
	private static final String JDBC_ROOT_NODE = "/results/result";

	public JdbcStreamParserStrategy(ReadableByteChannel byteChannel) {
		super(byteChannel, JDBC_ROOT_NODE);
	}
}
