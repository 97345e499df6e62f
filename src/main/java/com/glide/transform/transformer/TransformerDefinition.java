/*
 * Holds a transformer's configuration: the rule list, record path and filter, base path, output
 * strategy or type, print format, VDOM settings, skip count and batch size. It can be turned into
 * XML through JAXB field access. Instances come from the createDefinition factories or from the
 * Builder, and both reach one private constructor that normalizes the inputs. That constructor
 * makes a random UUID when no id is given, strips namespaces from record paths, splits a
 * record-path select into a path and a filter, and defaults the base path to empty. It also raises
 * batch sizes below 1 to 1 and derives the output type when neither a strategy nor a type is set.
 * Equality rests on the id alone.
 */
package com.glide.transform.transformer;

import com.glide.transform.JaxbXmlSerializer;
import com.glide.transform.transformer.builders.PrintFormat;
import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.transform.transformer.xml.util.XmlNamespaceClipper;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "TransformerDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public final class TransformerDefinition {

	public final static String SERIALIZATION_VERSION = "1.0.0";
	/**
	 * This is an instance copy of the constant, while getSerializationVersion returns the constant
	 * itself rather than this field.
	 */
	private final String fSerializationVersion = SERIALIZATION_VERSION;

	private final String fName;
	private final String fId;

	// The path where the rules are anchored from
	private final String fRecordPath;

	/**
	 * Holds the last step of the record-path select, from its final slash on. It is null when a
	 * record path is given directly or when neither path is set.
	 */
	private final String fRecordPathFilter;

	/**
	 * Namespace-stripped select path; no getter exposes it, only its split parts.
	 */
	private final String fRecordPathSelect;

	private final String fBasePath;
	private final TransformerRuleList fTransformerRuleList;
	private final List<TransformerRule> fTransformerOutOfBandRules;
	/**
	 * Excluded from XML, so a definition read back through JAXB has no output strategy.
	 */
	@XmlTransient
	private final ITransformerOutputStrategy fOutputStrategy;

	private final String fVdomName;
	private final String fVdomPath;
	/**
	 * The createDefinition factories without a builder pass StreamReader.BUFFER_LIMIT (4096) here,
	 * while the Builder default is 0.
	 */
	private final int fVdomBlockSize;

	/**
	 * Not final because the constructor may assign it a second time from the rule list's
	 * transformer type.
	 */
	private OutputType fOutputType;
	private final PrintFormat fPrintFormat;
	private final DsrConfig fDsrConfig;

	private final int fRecordSkipCount;

	/**
	 * The main constructor stores at least 1 here.
	 */
	private final int fBatchSize;

	/**
	 * Each of these overloads fills the unspecified settings with null, a VDOM block size of
	 * BUFFER_LIMIT, a skip count of 0, the compact print format and a batch size of 0, which is
	 * stored as 1.
	 */
	public static TransformerDefinition createDefinition(TransformerRuleList transformerRuleList) {
		return new TransformerDefinition(null, null, transformerRuleList, null, null, null, null, null, null, null,
			StreamReader.BUFFER_LIMIT, null, 0, null, PrintFormat.COMPACT, 0);
	}

	public static TransformerDefinition createDefinition(TransformerRuleList transformerRuleList, String recordPath) {
		return new TransformerDefinition(null, null, transformerRuleList, recordPath, null, null, null, null, null,
			null, StreamReader.BUFFER_LIMIT, null, 0, null, PrintFormat.COMPACT, 0);
	}

	public static TransformerDefinition createDefinition(TransformerRuleList transformerRuleList, String recordPath,
														 ITransformerOutputStrategy outputStrategy) {
		// An output strategy given with no output type leaves the type null rather than derived.
		return new TransformerDefinition(null, null, transformerRuleList, recordPath, null, null, null, outputStrategy,
			null, null, StreamReader.BUFFER_LIMIT, null, 0, null, PrintFormat.COMPACT, 0);
	}

	public static TransformerDefinition createDefinition(TransformerRuleList transformerRuleList,
														 ITransformerOutputStrategy outputStrategy) {
		return new TransformerDefinition(null, null, transformerRuleList, null, null, null, null, outputStrategy, null,
			null, StreamReader.BUFFER_LIMIT, null, 0, null, PrintFormat.COMPACT, 0);
	}

	public static TransformerDefinition createDefinition(TransformerRuleList transformerRuleList, String recordPath,
														 String basePath) {
		return new TransformerDefinition(null, null, transformerRuleList, recordPath, null, basePath, null, null, null,
			null, StreamReader.BUFFER_LIMIT, null, 0, null, PrintFormat.COMPACT, 0);
	}

	public static TransformerDefinition createDefinition(String name, String id,
														 TransformerRuleList transformerRuleList, String recordPath, String basePath) {
		return new TransformerDefinition(name, id, transformerRuleList, recordPath, null, basePath, null, null, null,
			null, StreamReader.BUFFER_LIMIT, null, 0, null, PrintFormat.COMPACT, 0);
	}

	/**
	 * Create a new transformer definition. Note that either an Id is specified OR the transformer will construct an Id.
	 * @param name  The name to refer to the definition by.
	 * @param id    The unique Id for the definition
	 * @param transformerRuleList   The list of transform rules defined
	 * @param recordPath  The RecordPath to traverse to find the records
	 * @param basePath    The basePath prefix for the target paths
	 * @param outOfBandRules   Rules that have special processing and are "out of band"
	 * @param outputType  The output type of this definition.
	 * @param printFormat The print format of the output
	 * @param batchSize   The batch size; values below 1 become 1
	 * @return The new transformer definition
	 */
	public static TransformerDefinition createDefinition(String name, String id,
														 TransformerRuleList transformerRuleList, String recordPath, String basePath,
														 List<TransformerRule> outOfBandRules, OutputType outputType, PrintFormat printFormat,
														 int batchSize) {
		// This overload goes through the Builder instead, so its VDOM block size is 0 and not
		// BUFFER_LIMIT.
		Builder builder = Builder.create(transformerRuleList);
		builder.withName(name).withId(id).withRecordPath(recordPath).withBasePath(basePath)
			.withOutOfBandRules(outOfBandRules).toOutputType(outputType).withBatchSize(batchSize);
		// printFormat must not be null, since equals is called on it. Only PRETTY changes the
		// builder's COMPACT default.
		if (printFormat.equals(PrintFormat.PRETTY))
			builder.withPrettyPrintFormat();
		return builder.build();
	}

	private TransformerDefinition(String name, String id, TransformerRuleList transformerRuleList, String recordPath,
								  String recordPathSelect, String basePath, List<TransformerRule> transformerOutOfBandRules,
								  ITransformerOutputStrategy outputStrategy, String vdomName, String vdomPath, int vdomBlockSize,
								  DsrConfig dsrConfig, int recordSkipCount, OutputType outputType, PrintFormat printFormat,
								  int batchSize) {
		// Rule list must be non-null: the output-type derivation below and validate rely on it.
		if (transformerRuleList == null)
			throw new IllegalArgumentException("transformer rule list cannot be null");
		this.fTransformerRuleList = transformerRuleList;
		this.fTransformerOutOfBandRules = transformerOutOfBandRules;
		this.fName = name;
		// Without an explicit id, each construction gets a fresh random UUID, so two definitions
		// with identical settings are still unequal.
		this.fId = id != null ? id : UUID.randomUUID().toString();

		// strip namespaces from xpath expressions
		this.fRecordPathSelect = XmlNamespaceClipper.stripNamespaceFromXPath(recordPathSelect);
		// An explicit record path takes precedence over the select, and it leaves the filter null.
		if (StringUtil.notNil(recordPath)) {
			this.fRecordPath = XmlNamespaceClipper.stripNamespaceFromXPath(recordPath);
			this.fRecordPathFilter = null;
		} else if (StringUtil.notNil(this.fRecordPathSelect)) {
			// Example: the select "/root/items/item" gives index 11, the record path "/root/items"
			// and the filter "/item". The select must contain a slash, otherwise the index is -1
			// and substring throws.
			int index = this.fRecordPathSelect.lastIndexOf('/');
			this.fRecordPath = this.fRecordPathSelect.substring(0, index);
			this.fRecordPathFilter = this.fRecordPathSelect.substring(index);
		} else {
			this.fRecordPath = null;
			this.fRecordPathFilter = null;
		}
		// A null base path becomes the empty string, so callers can prefix target paths with it
		// without a null check.
		this.fBasePath = basePath != null ? basePath : "";
		this.fOutputStrategy = outputStrategy;

		this.fVdomName = vdomName;
		this.fVdomPath = vdomPath;
		this.fVdomBlockSize = vdomBlockSize;

		this.fOutputType = outputType;
		this.fPrintFormat = printFormat;

		this.fDsrConfig = dsrConfig;

		this.fRecordSkipCount = recordSkipCount;

		// Example: a batch size of 0 or -5 is stored as 1.
		this.fBatchSize = batchSize < 1 ? 1 : batchSize;

		// The output type comes from the rule list's transformer type name, which must match an
		// OutputType constant, or valueOf throws IllegalArgumentException.
		if (null == this.fOutputStrategy && null == this.fOutputType) {
			this.fOutputType = OutputType.valueOf(fTransformerRuleList.getTransformerType().toString());
		}

	}

	/**
	 * Transformer definitions are created by the Builder
	 */
	private TransformerDefinition(Builder builder) {
		// Builder settings go through the same normalizing constructor as the factories.
		this(builder.fName, builder.fId, builder.fTransformerRuleList, builder.fRecordPath, builder.fRecordPathSelect,
			builder.fBasePath, builder.fTransformerOutOfBandRules, builder.fOutputStrategy, builder.fVdomName,
			builder.fVdomPath, builder.fVdomBlockSize, builder.fDsrConfig, builder.fRecordSkipCount,
			builder.fOutputType, builder.fPrintFormat, builder.fBatchSize);
	}

	/**
	 * Constructor needed for JAX-B
	 */
	@SuppressWarnings("unused")
	private TransformerDefinition() {
		// JAXB then sets these fields from the XML. A print format missing from the XML stays
		// COMPACT.
		this.fTransformerRuleList = null;
		this.fTransformerOutOfBandRules = null;
		this.fName = null;
		this.fId = null;
		this.fRecordPath = null;
		this.fRecordPathSelect = null;
		this.fRecordPathFilter = null;
		this.fBasePath = null;
		this.fOutputStrategy = null;
		this.fVdomName = null;
		this.fVdomPath = null;
		this.fVdomBlockSize = 0;
		this.fOutputType = null;
		this.fPrintFormat = PrintFormat.COMPACT;
		this.fDsrConfig = null;
		this.fRecordSkipCount = 0;
		this.fBatchSize = 0;
	}

	/**
	 * Package-private, so only this package can reach the output strategy.
	 */
	ITransformerOutputStrategy getOutputStrategy() {
		return fOutputStrategy;
	}

	public TransformerRuleList getRuleList() {
		return fTransformerRuleList;
	}

	public List<TransformerRule> getOutOfBandRules() {
		return fTransformerOutOfBandRules;
	}

	public String getRecordPath() {
		return fRecordPath;
	}

	public String getRecordPathFilter() {
		return fRecordPathFilter;
	}

	public String getBasePath() {
		return fBasePath;
	}

	public String getName() {
		return fName;
	}

	public String getId() {
		return fId;
	}

	public String getSerializationVersion() {
		return SERIALIZATION_VERSION;
	}

	public String getVdomName() {
		return fVdomName;
	}

	public String getVdomPath() {
		return fVdomPath;
	}

	public int getVdomBlockSize() {
		return fVdomBlockSize;
	}

	public OutputType getOutputType() {
		return fOutputType;
	}

	public DsrConfig getDsrConfig() {
		return fDsrConfig;
	}

	public int getRecordSkipCount() {
		return fRecordSkipCount;
	}

	public PrintFormat getPrintFormat() {
		return fPrintFormat;
	}

	public int getBatchSize() {
		return fBatchSize;
	}

	/**
	 * Mutable collector for definition settings. Unset fields stay null or 0, the print format
	 * starts as COMPACT, and all normalization happens in build.
	 */
	public static class Builder {
		private String fName;
		private String fId;
		private String fRecordPath;
		private String fRecordPathSelect;
		private String fBasePath;
		private final TransformerRuleList fTransformerRuleList;
		private List<TransformerRule> fTransformerOutOfBandRules;
		private ITransformerOutputStrategy fOutputStrategy;
		private String fVdomName;
		private String fVdomPath;
		private int fVdomBlockSize;
		private PrintFormat fPrintFormat = PrintFormat.COMPACT;
		private DsrConfig fDsrConfig;
		private int fRecordSkipCount;
		private OutputType fOutputType;
		private int fBatchSize;

		public static Builder create(TransformerRuleList transformerRuleList) {
			return new Builder(transformerRuleList);
		}

		public Builder withName(String name) {
			this.fName = name;
			return this;
		}

		public Builder withId(String id) {
			this.fId = id;
			return this;
		}

		public Builder withRecordPath(String recordPath) {
			this.fRecordPath = recordPath;
			return this;
		}

		public Builder withRecordPathSelect(String recordPathSelect) {
			this.fRecordPathSelect = recordPathSelect;
			return this;
		}

		public Builder withBasePath(String basePath) {
			this.fBasePath = basePath;
			return this;
		}

		/**
		 * Creates the out-of-band list on first use, then appends one new rule per call.
		 */
		public Builder withOutOfBandRule(String symbol, String path) {
			TransformerRule rule = TransformerRule.createRule(symbol, path);
			if (null == fTransformerOutOfBandRules) {
				fTransformerOutOfBandRules = new ArrayList<>();
			}
			fTransformerOutOfBandRules.add(rule);
			return this;
		}

		/**
		 * The first call adopts the given list object itself, so later additions through this
		 * builder go into the caller's list. If a list is already set, the rules are appended to
		 * it, and the argument must then be non-null.
		 */
		public Builder withOutOfBandRules(List<TransformerRule> transformerOutOfBandRules) {
			if (null == fTransformerOutOfBandRules) {
				fTransformerOutOfBandRules = transformerOutOfBandRules;
			} else {
				fTransformerOutOfBandRules.addAll(transformerOutOfBandRules);
			}
			return this;
		}

		public Builder withOutputStrategy(ITransformerOutputStrategy outputStrategy) {
			this.fOutputStrategy = outputStrategy;
			return this;
		}

		/**
		 * The name and the path must be set together; if either is null or empty, both are
		 * rejected.
		 */
		public Builder transformOnVdom(String vdomName, String vdomPath) {
			if (StringUtil.nil(vdomName) || StringUtil.nil(vdomPath))
				throw new IllegalArgumentException("VDOM name and path must both be specified");

			this.fVdomName = vdomName;
			this.fVdomPath = vdomPath;
			return this;
		}

		public Builder withVdomBlockSize(int vdomBlockSize) {
			this.fVdomBlockSize = vdomBlockSize;
			return this;
		}

		/**
		 * Specifies the {@link OutputType} type using the enum. If this value should come from a String,
		 * use an {@link OutputType#valueOf(String)} conversion
		 *
		 * @param outputType The output format type.
		 * @return The current builder object
		 */
		public Builder toOutputType(OutputType outputType) {
			fOutputType = outputType;
			return this;
		}

		public Builder withPrettyPrintFormat() {
			fPrintFormat = PrintFormat.PRETTY;
			return this;
		}

		public Builder withDsrConfig(DsrConfig dsrConfig) {
			fDsrConfig = dsrConfig;
			return this;
		}

		public Builder withRecordSkipCount(int recordSkipCount) {
			this.fRecordSkipCount = recordSkipCount;
			return this;
		}

		public Builder withBatchSize(int batchSize) {
			this.fBatchSize = batchSize;
			return this;
		}

		private Builder(TransformerRuleList transformerRuleList) {
			super();
			this.fTransformerRuleList = transformerRuleList;
		}

		/**
		 * Each call makes a new definition, and without an id each gets a different UUID.
		 */
		public TransformerDefinition build() {
			return new TransformerDefinition(this);
		}
	}

	/**
	 * The output strategy is excluded from the XML by its XmlTransient mark.
	 */
	public String serialize() {
		return (new JaxbXmlSerializer()).serialize(this);
	}

	public String toString() {
		// Example: "Transformer(id:abc, name:\"orders\")"; the name part is left out when the name
		// is null.
		String string = "Transformer(id:" + fId;
		if (fName != null)
			string += ", name:\"" + fName + "\"";
		string += ")";
		return string;
	}

	/**
	 * Compares only the exact class and the id. A definition read through JAXB needs an id in its
	 * XML, since fId is dereferenced here.
	 */
	public boolean equals(Object other) {
		return this == other
			|| other != null && getClass() == other.getClass() && fId.equals(((TransformerDefinition) other).fId);
	}

	/**
	 * Uses only the id, matching equals.
	 */
	public int hashCode() {
		return fId.hashCode();
	}

	/**
	 * Only a JAXB-created definition can reach this with a null rule list, because the main
	 * constructor rejects null. Otherwise the result comes from the rule list's own validation.
	 */
	public boolean validate() throws TransformerException {
		// Get Transformer rule list
		TransformerRuleList transformerRuleList = this.getRuleList();
		if (transformerRuleList == null) {
			throw new TransformerException("No TransformerRuleList defined for TransformerDefinition");
		}
		return transformerRuleList.validate();
	}

}
