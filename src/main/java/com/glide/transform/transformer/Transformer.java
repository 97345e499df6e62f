/*
 * Turns source data into rows that map each rule symbol to a ConverterResult, and works on JSON or
 * XML documents and streams, delimited-record streams, and ComplexObjects. The constructor picks,
 * by transformer type, a stream parser context, a query strategy and any cascade of out-of-band
 * parsers; a rule-less document gets a leaf-map extractor, and a JSON source gets a virtual DOM
 * when the definition names one. Each transform() call pulls one record, queries all rule paths at
 * once and applies the rules in order into a shared row. It then runs output mapping and the
 * capture filter. ComplexObject entry points also expand wildcard and composite rules per object,
 * and nextRecord advances the stream without applying rules.
 */
package com.glide.transform.transformer;

import com.glide.io.IInput;
import com.glide.path.PathSyntaxType;
import com.glide.transform.CaptureFilter;
import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.AdapterRule;
import com.glide.transform.adapter.ListProducingAdapterRule;
import com.glide.transform.transformer.builders.IBuilderStrategy;
import com.glide.transform.transformer.builders.JsonBuilderStrategy;
import com.glide.transform.transformer.builders.XmlBuilderStrategy;
import com.glide.transform.transformer.exceptions.InvalidCompositePathException;
import com.glide.transform.transformer.exceptions.NonIntegralCompositePathsException;
import com.glide.transform.transformer.exceptions.TransformerException;
import com.glide.transform.transformer.xml.parser.XmlLeafMapExtractor;
import com.glide.transform.vdom.ILeafMapExtractor;
import com.glide.transform.vdom.IVirtualDOM;
import com.glide.transform.vdom.JsonLeafMapExtractor;
import com.glide.transform.vdom.JsonVirtualDOM;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectCollection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Transformer
{
	/**
	 * Reads records from the input's channel, with no default row values.
	 */
	public static Transformer getInstance(TransformerDefinition transformerDefinition, IInput input)
	{
		return new Transformer(transformerDefinition, input, null, null);
	}

	/**
	 * Works on an in-memory document instead of a channel, with no default row values.
	 */
	public static Transformer getInstance(TransformerDefinition transformerDefinition, CharSequence document)
	{
		return new Transformer(transformerDefinition, document, null);
	}
	
	public static Transformer getInstance(TransformerDefinition transformerDefinition, IInput input, Map<String, Object> defaultMap)
	{
		return new Transformer(transformerDefinition, input, null, defaultMap);
	}

	public static Transformer getInstance(TransformerDefinition transformerDefinition, CharSequence document, Map<String, Object> defaultMap)
	{
		return new Transformer(transformerDefinition, document, defaultMap);
	}

	/**
	 * Passes a null input, so the main constructor keeps the document instead of opening a
	 * channel.
	 */
	private Transformer(TransformerDefinition transformerDefinition, CharSequence document, Map<String, Object> defaultMap)
	{
		this(transformerDefinition, null, document, defaultMap);
	}
	
	/**
	 * Intended for the ComplexObject entry points: no source, stream parser or capture filter is
	 * set up.
	 */
	public static Transformer getInstance(TransformerDefinition transformerDefinition)
	{
		return new Transformer(transformerDefinition);
	}

	/**
	 * A query context is created only when the rule list type is CO; for every other type it stays
	 * null.
	 */
	private Transformer(TransformerDefinition transformerDefinition)
	{
		fTransformerDefinition = transformerDefinition;
		fDefault = null;
		fCaptureFilter = null;
		fOutputMapper = new OutputMapper(fTransformerDefinition.getOutputStrategy());
		if (transformerDefinition.getRuleList().getTransformerType() == TransformerType.CO) {
			fQueryContext = new QueryContext(new ComplexObjectQueryStrategy());
		}
	}

	/**
	 * When input is non-null its channel is used and the document argument is ignored; otherwise
	 * fDocument holds the document and fByteChannel stays null.
	 */
	private Transformer(TransformerDefinition transformerDefinition, IInput input, CharSequence document, Map<String, Object> defaultMap)
	{
		fTransformerDefinition = transformerDefinition;
		fDefault = defaultMap;
		fCaptureFilter = new CaptureFilter(transformerDefinition.getId());
		fOutputMapper = new OutputMapper(fTransformerDefinition.getOutputStrategy());
		// The presence of a VDOM name alone switches JSON processing from per-record streaming to
		// querying one compiled VDOM.
		fTransformOnVdom = fTransformerDefinition.getVdomName() != null;

		if (null != input) {
			fByteChannel = input.getInputChannel();
		} else {
			fDocument = document;
		}

		TransformerType type = transformerDefinition.getRuleList().getTransformerType();

		switch (type) {
			case JSON:
				fQueryContext = new QueryContext(new JsonQueryStrategy());
				if (!fTransformOnVdom) {
					// The record path tells the primary parser which element delimits one record;
					// fByteChannel may be null here when a document was supplied.
					JsonStreamParserStrategy primaryJsps = new JsonStreamParserStrategy(fByteChannel, fTransformerDefinition.getRecordPath());
					fStreamParserContext = new StreamParserContext(primaryJsps);

					// Out-of-band rules become a chain in which each parser wraps the previous
					// one. For rules A then B, A's parser wraps the primary and B's wraps A's, so
					// B ends up as fFinalStreamParser. The LinkedHashMap keeps the pipeline in
					// rule order, keyed by symbol.
					List<TransformerRule> outOfBandRules = fTransformerDefinition.getOutOfBandRules();
					if (null != outOfBandRules) {
						fOutOfBandParserPipeline = new LinkedHashMap<String, IStreamParserStrategy>();
						for (TransformerRule rule : outOfBandRules) {
							JsonStreamParserStrategy cascadedJsps = new JsonStreamParserStrategy(primaryJsps, rule.getPath());
							fOutOfBandParserPipeline.put(rule.getSymbol(), cascadedJsps);
							primaryJsps = cascadedJsps;
						}
						// The last parser in the JSPS cascade that will be used for the out-of-band feature
						fFinalStreamParser = primaryJsps;
					} else if (fTransformerDefinition.getRuleList().getRules().isEmpty()) {

						// No rules: extract all leaves of the supplied document
						if (null != fDocument) {
							// Used only when there are neither out-of-band rules nor regular
							// rules; transform() then returns every leaf of the document instead
							// of evaluating rules.
							fLeafMapExtractor = new JsonLeafMapExtractor((CharSequence)fDocument);
							fOutputMapper = new OutputMapper(new ComplexObjectOutputStrategy(PathSyntaxType.JPATH)); // always JPath
						} else if (null == fByteChannel) {
							throw new IllegalArgumentException("Neither a JSON source nor any transformer rules have been supplied");
						}
					}
				} else {
					// Create the Virtual DOM
					ReadableByteChannel vdomChannel = null != fByteChannel ? fByteChannel
							: Channels.newChannel(new ByteArrayInputStream(fDocument.toString().getBytes(StandardCharsets.UTF_8)));
					// The VDOM reads from the input channel, or from the document re-encoded as
					// UTF-8 bytes when only a document was given. It is built and compiled here in
					// the constructor, using the configured name, storage path and block size.
					fVdom = new JsonVirtualDOM(fTransformerDefinition.getVdomName(), vdomChannel,
							fTransformerDefinition.getVdomPath(), fTransformerDefinition.getVdomBlockSize());
					// A failed compile or stream is logged and the VDOM discarded instead of
					// thrown. fVdomQueryContext then stays null, and transform() reports it.
					try {
						// Only on a successful compile does fVdomQueryContext become non-null;
						// fQueryContext above still serves nested rule lists.
						fVdomQueryContext = new QueryContext(new JsonVdomQueryStrategy(fVdom.compile()));
					} catch (TransformerException e) {
						logWarn("VDOM '" + fTransformerDefinition.getVdomName() + "' failed to compile : " + e.getMessage());
						try {
							fVdom.discard();
						} catch (IOException ioe2) {
							logWarn("Deletion of stored data for VDOM '" + fTransformerDefinition.getVdomName() + " at " + fTransformerDefinition.getVdomPath() + "' failed : " + ioe2.getMessage());
						}
					} catch (IOException e) {
						logWarn("Streaming of source for VDOM '" + fTransformerDefinition.getVdomName() + "' failed : " + e.getMessage());
						try {
							fVdom.discard();
						} catch (IOException ioe2) {
							logWarn("Deletion of stored data for VDOM '" + fTransformerDefinition.getVdomName() + " at " + fTransformerDefinition.getVdomPath() + "' failed : " + ioe2.getMessage());
						}
					}
				}
				break;
			case XML:
				List<TransformerRule> outOfBandRules = fTransformerDefinition.getOutOfBandRules();
				// Unlike JSON, XML has no VDOM branch, so this primary parser is always created,
				// even when a document rather than a channel is the source.
				XmlStreamParserStrategyNonblocking primaryXsps = new XmlStreamParserStrategyNonblocking(fByteChannel, fTransformerDefinition.getRecordPath());
				fStreamParserContext = new StreamParserContext(primaryXsps);

				if (null != outOfBandRules) {
					fOutOfBandParserPipeline = new LinkedHashMap<String, IStreamParserStrategy>();
					for (TransformerRule rule : outOfBandRules) {
						XmlStreamParserStrategyNonblocking cascadedXsps = new XmlStreamParserStrategyNonblocking(primaryXsps, rule.getPath());
						fOutOfBandParserPipeline.put(rule.getSymbol(), cascadedXsps);
						primaryXsps = cascadedXsps;
					}
					// The last parser in the XSPS cascade that will be used for the out-of-band feature
					fFinalStreamParser = primaryXsps;
				} else if (fTransformerDefinition.getRuleList().getRules().isEmpty()) {
					if (null != fDocument) {
						// Leaf extraction applies only when there are no out-of-band rules and the
						// rule list is empty.
						fLeafMapExtractor = new XmlLeafMapExtractor((CharSequence)fDocument);
						// Output mapper must consume XPath instead of JPath
						fOutputMapper = new OutputMapper(new ComplexObjectOutputStrategy(PathSyntaxType.XPATH));
					} else if (null == fByteChannel) {
						throw new IllegalArgumentException("Neither a XML source nor any transformer rules have been supplied");
					}
				}

				// Set after parser setup, so even the leaf-extraction case gets a query context;
				// complex rule lists use the newer XML strategy and others the legacy one.
				fQueryContext = new QueryContext(fTransformerDefinition.getRuleList().isComplex() ?
						new XmlQueryStrategy() : new XmlLegacyQueryStrategy());
				break;
			case DSR:
				// A DSR definition without its configuration is rejected here, before any parser
				// exists.
				if (null == fTransformerDefinition.getDsrConfig()) {
					throw new IllegalArgumentException("no DSR configuration provided");
				}

				DsrConfig config = fTransformerDefinition.getDsrConfig();
				// Only a stream parser is prepared for DSR, built from the record delimiter, quote
				// character and escape character; no query context is created.
				fStreamParserContext = new StreamParserContext(new DsrStreamParserStrategy(fByteChannel, config.getRecordDelimiter(), config.getDelimiterQuote(), config.getQuotingEscapeChar(), null));
				// Starts the counter that nextRecord compares against the definition's record skip
				// count.
				fRecordsSkipped = 0;
				break;
			case CO:
				// CO needs no parser because ComplexObjects are passed in directly.
				fQueryContext = new QueryContext(new ComplexObjectQueryStrategy());
				break;
			default:
				throw new UnsupportedOperationException(type.toString());
		}
	}

	/**
	 * Uses the definition's own rule list for this record.
	 */
	public TransformerResult transform() throws TransformerException, IOException
	{
		return transform((List<TransformerRule>)null);
	}

	/**
	 * Produces one row per call. Defaults are seeded first, then the next record is read and
	 * out-of-band values are collected; all rule paths are queried in one call and rules are
	 * applied in list order into the shared row. Output mapping and the capture filter run last.
	 * Callers loop until the returned parser state shows the stream is finished.
	 */
	public TransformerResult transform(List<TransformerRule> rules) throws TransformerException, IOException
	{
		Map<String, ConverterResult> row = new LinkedHashMap<String, ConverterResult>();
		Map<String, ConverterResult> outOfBandRow = new LinkedHashMap<String, ConverterResult>();
		Object record = null;
		TransformerResult status;

		if (null == rules) {
			rules = fTransformerDefinition.getRuleList().getRules();
		}

		// Defaults enter the row before any rule runs. A rule with a path replaces them, and a
		// path-less rule adapts the default value it finds under its symbol.
		if (null != fDefault) {
			for (Map.Entry<String, Object> entry : fDefault.entrySet()) {
				row.put(entry.getKey(), new ConverterResult(entry.getValue()));
			}
		}

		// If both the argument and the definition yield null rules, the method skips straight to
		// building a result holding only the default row.
		if (null != rules) {
			// Returns before reading any stream. Defaults, out-of-band values and the capture
			// filter are not involved; the output mapper builds the result from the extracted
			// path-to-value map.
			if (null != fLeafMapExtractor) {
				Map<String, Object> pathMap = fLeafMapExtractor.extract();
				status = new TransformerResult( /*isRecord=*/ false,
						/*outOfBand=*/false, StreamParserState.STREAM_PARSER_FINISHED,
						/*row=*/null, /*outOfBandRow=*/null, /*rows=*/null, fTransformerDefinition,
						/*record=*/null, /*document=*/null);
				// Apply output mapping and return the result
				status = fOutputMapper.map(status, pathMap);
				return status;
			}

			if (!fTransformOnVdom) {
				// With a channel each call consumes the next record. A non-empty record path
				// filter makes the parser skip ahead to a record matching the filter.
				if (null != fByteChannel) {
					String filter = fTransformerDefinition.getRecordPathFilter();
					record = StringUtil.nil(filter) ?
							fStreamParserContext.getNextObject() : fStreamParserContext.getNextObjectSelect(filter);
				} else {
					// In document mode the document is handed to the parser on every call; the
					// parser context decides which record comes next.
					record = fStreamParserContext.getNextObject(fDocument);
				}
	
				// Out-of-band values are gathered before the null-record check, so trailing
				// out-of-band data is still reported on the call that finds no more records.
				if (null != fOutOfBandParserPipeline) {
					// Extract Out-of-band tags
					for (Map.Entry<String, IStreamParserStrategy> e : fOutOfBandParserPipeline.entrySet()) {
						String element = e.getValue().getOutOfBandElement();
						// Out-of-band elements are output in "raw" format
						setSymbolValue(outOfBandRow, e.getKey(), element, /*asArray=*/false);
					}
					if (null == record) {
						// The state comes from the last cascaded parser when one exists, otherwise
						// from the primary context.
						StreamParserState parserState = fFinalStreamParser == null ? fStreamParserContext.getStreamState() : fFinalStreamParser.getStreamState();
	
						status = new TransformerResult( /*isRecord=*/ false,
								/*outOfBand=*/!outOfBandRow.isEmpty(), parserState, row,
								/*outOfBandRow=*/outOfBandRow, /*rows=*/null, fTransformerDefinition,
								/*record=*/record, /*document=*/null);
						// Apply output mapping and return the result
						status = fOutputMapper.map(fCaptureFilter.filter(status));
	
						return status;
					}
				}
	
				if (null == record) {
					// No record and no out-of-band pipeline: the result is returned unmapped and
					// unfiltered, with the default row still attached.
					return new TransformerResult(/*isRecord=*/false, /*outOfBand=*/false,
							fStreamParserContext.getStreamState(),
							row, /*outOfBandRow=*/outOfBandRow, /*rows=*/null, fTransformerDefinition, null, null);
				}
			}

			// A map of symbol/XPath pairs
			Map<String, String> paths = new LinkedHashMap<String, String>();
			// Each path is prefixed with the base path, so base "/doc" and rule path "/item" give
			// "/doc/item". Rules whose path is null are left out. Paths are keyed by symbol, so
			// two rules with the same symbol share the later path's value.
			for (TransformerRule rule : rules) {
				String path = resolveFullPath(rule.getPath());
				if (StringUtil.notNil(path)) {
					paths.put(rule.getSymbol(), path);
				}
			}
			// Run the queries and collect the extracted values per symbol
			Map<String, Object> extractedValues;
			if (!fTransformOnVdom) {
				// In streaming mode the queries run against the current record only.
				extractedValues = fQueryContext.executeQueries(record, paths);
			} else if (null == fVdomQueryContext) {
				// Reached when the VDOM failed to compile or stream in the constructor; the
				// failure only surfaces on the first transform.
				throw new TransformerException("VDOM '" + fTransformerDefinition.getVdomName() + "' is not available, as it failed to build");
			} else {
				// VDOM queries take no record argument because they run against the whole compiled
				// VDOM.
				extractedValues = fVdomQueryContext.executeQueries(paths);
			}

			// Because the row is shared and filled in rule order, adapter rules of later rules can
			// read symbols set by earlier ones.
			for (TransformerRule rule : rules) {
				Object value = null;
				ConverterResult result = null;
				List<ConverterResult> results = new ArrayList<ConverterResult>();
				boolean mustBeArray = false;

				if (rule instanceof TransformerRuleNode) {
					// Extract value from the subtree identified by the path
					TransformerRuleNode ruleNode = (TransformerRuleNode)rule;
					if (StringUtil.notNil(rule.getPath())) {
						value = extractedValues.get(rule.getSymbol());
					}
					// A list result is transformed element by element with the node's nested rule
					// list, and each element's row is appended to the symbol.
					if (value instanceof List) {
						// Process each list element
						List values = (List)value;
						for (Object v : values) {
							v = transform(v, ruleNode.getRuleList()).getRow();
							results.add(new ConverterResult(v, rule));
						}
					} else {
						// Process a single value
						value = transform(value, ruleNode.getRuleList()).getRow();
						result = new ConverterResult(value, rule);
						// When the symbol is new, mustBeArray wraps a single map result into a
						// one-element list, so JSON output shows an array.
						mustBeArray = ruleNode.mustBeArray();
					}
				} else {
					// Collect adapter rules
					List<AdapterRule> adapterRules = rule.getAdapterRules();
					if (StringUtil.notNil(rule.getPath())) {
						value = extractedValues.get(rule.getSymbol());
						// value could be set to null if the path does not lead to a node
						if (value != null) {
							// A path that matches nothing leaves result null, and setSymbolValue
							// ignores null, so the symbol stays absent or keeps its default.
							result = new ConverterResult(value, rule);
							result = applyAdapterRules(result, row, adapterRules);
						}
					} else {
						// Use the value already in the row, if any, otherwise start from an empty one
						ConverterResult currentValue = row.get(rule.getSymbol());
						// A path-less rule derives its value only from the row, adapting an
						// existing value or an empty string.
						result = applyAdapterRules(null != currentValue? currentValue : new ConverterResult("", rule), row, adapterRules);
					}
				}

				// An empty list from the query leaves results empty and result null, so nothing is
				// written for that symbol.
				if (!results.isEmpty()) {
					setSymbolValues(row, rule.getSymbol(), results);
				} else {
					setSymbolValue(row, rule.getSymbol(), result, mustBeArray);
				}
			}
		}
		// A VDOM transform is a single pass, so it always reports the stream as finished.
		StreamParserState parserState = fTransformOnVdom ? StreamParserState.STREAM_PARSER_FINISHED : fStreamParserContext.getStreamState();
		status = new TransformerResult(/*isRecord=*/!row.isEmpty(), /*outOfBand=*/!outOfBandRow.isEmpty(),
				parserState, row,
				/*outOfBandRow=*/ outOfBandRow, /*rows=*/null,
				fTransformerDefinition, record, /*document=*/null);
		// Apply capture filter and output mapping and return the result
		status = fCaptureFilter.filter(fOutputMapper.map(status));
		return status;
	}

	/**
	 * Applies a nested rule list to one subtree node and returns the unmapped row. It adds no
	 * defaults and no out-of-band data, and always queries through fQueryContext, even in VDOM
	 * mode.
	 */
	private TransformerResult transform(Object node, TransformerRuleList ruleList) throws TransformerException
	{
		Map<String, ConverterResult> row = new LinkedHashMap<String, ConverterResult>();
		TransformerResult status;
		List<TransformerRule> rules = ruleList.getRules();

		if (null != rules) {
			// A null node returns an empty row without running any query.
			if (null == node) {
				return new TransformerResult(/*isRecord=*/false, /*outOfBand=*/false,
						fTransformOnVdom ? StreamParserState.STREAM_PARSER_FINISHED : fStreamParserContext.getStreamState(), row,
						/*outOfBandRow=*/null, /*rows=*/null, fTransformerDefinition, null, null);
			}

			// A map of symbol/XPath pairs
			Map<String, String> paths = new LinkedHashMap<String, String>();
			for (TransformerRule rule : rules) {
				// Nested paths are also prefixed with the definition's base path.
				String path = resolveFullPath(rule.getPath());
				if (StringUtil.notNil(path)) {
					paths.put(rule.getSymbol(), path);
				}
			}
			// Run the queries and collect the extracted values per symbol
			Map<String, Object> extractedValues = fQueryContext.executeQueries(node, paths);

			for (TransformerRule rule : rules) {
				Object value = null;
				ConverterResult result = null;
				List<ConverterResult> results = new ArrayList<ConverterResult>();
				boolean mustBeArray = false;

				if (rule instanceof TransformerRuleNode) {
					// Extract value from the subtree identified by the path
					TransformerRuleNode ruleNode = (TransformerRuleNode)rule;
					if (StringUtil.notNil(rule.getPath())) {
						value = extractedValues.get(rule.getSymbol());
					}
					if (value instanceof List) {
						// Process each list element
						List values = (List)value;
						for (Object v : values) {
							v = transform(v, ruleNode.getRuleList()).getRow();
							results.add(new ConverterResult(v, rule));
						}
					} else {
						// Process a single value
						value = transform(value, ruleNode.getRuleList()).getRow();
						result = new ConverterResult(value, rule);
						mustBeArray = ruleNode.mustBeArray();
					}
				} else {
					// Collect adapter rules
					List<AdapterRule> adapterRules = rule.getAdapterRules();
					if (StringUtil.notNil(rule.getPath())) {
						value = extractedValues.get(rule.getSymbol());
						// value could be set to null if the path does not lead to a node
						if (value != null) {
							result = new ConverterResult(value, rule);
							result = applyAdapterRules(result, row, adapterRules);
						}
					} else {
						// Use the value already in the row, if any, otherwise start from an empty one
						ConverterResult currentValue = row.get(rule.getSymbol());
						result = applyAdapterRules(null != currentValue? currentValue : new ConverterResult("", rule), row, adapterRules);
					}
				}

				if (!results.isEmpty()) {
					setSymbolValues(row, rule.getSymbol(), results);
				} else {
					setSymbolValue(row, rule.getSymbol(), result, mustBeArray);
				}
			}
		}

		StreamParserState parserState = fTransformOnVdom ? StreamParserState.STREAM_PARSER_FINISHED : fStreamParserContext.getStreamState();
		// The result carries the node as its record; callers read the row from it.
		status = new TransformerResult(/*isRecord=*/!row.isEmpty(), false, parserState, row,
				/*outOfBandRow=*/null, /*rows=*/null, fTransformerDefinition, node, /*document=*/null);
		return status;
	}

	/**
	 * With no output strategy, rules are ignored and the whole object is serialised into a JSON or
	 * XML document chosen by the output type. With a strategy, the rules are applied: wildcard
	 * rules are expanded against the object, composite rules are normalised, and the resulting
	 * rules fill one row that the output mapper turns into the result object.
	 */
	public TransformerResult transform(ComplexObject complexObject) throws TransformerException
	{
		TransformerResult status = null;

		if (fTransformerDefinition.getOutputStrategy() == null) {
			OutputType type = fTransformerDefinition.getOutputType();
			IBuilderStrategy builderStrategy;
			Map<String, Object> pathMap;
			switch (type) {
				case JSON:
					builderStrategy = new JsonBuilderStrategy(fTransformerDefinition.getPrintFormat());
					pathMap = complexObject.getStructureAsJpathMap();
					break;
				case XML:
					builderStrategy = new XmlBuilderStrategy(fTransformerDefinition.getPrintFormat());
					// The double cast views the XPath structure map as a Map<String, Object> for
					// the builder.
					pathMap = (Map<String, Object>)(Map<?,?>)complexObject.getStructureAsXpathMap();
					break;
				case CO:
					throw new UnsupportedOperationException("ComplexObject output type configured without a ComplexObjectOutputStrategy");
				default:
					throw new UnsupportedOperationException(type.toString());
			}

			String document = builderStrategy.buildDocument(pathMap);
			status = new TransformerResult(/*isRecord*/false, /*outOfBand*/false, StreamParserState.STREAM_PARSER_NOT_STARTED, null, null, null,
					fTransformerDefinition, null, document);
		}
		else {
			List<TransformerRule> rules = fTransformerDefinition.getRuleList().getRules();
			Map<String, ConverterResult> row = new LinkedHashMap<>(rules.size());

			// Wildcards are expanded before composite normalisation, so normalisation sees the
			// expanded rule list.
			rules = fWildCardRuleProcessor.process(rules, complexObject);
			rules = normalizeCompositeRules(rules, complexObject);
			applyRules(row, rules, complexObject);

			status = new TransformerResult(/*isRecord=*/true, /*outOfBand=*/false, StreamParserState.STREAM_PARSER_NOT_STARTED,
					row, /*outOfBandRow=*/ null, /*rows=*/null, fTransformerDefinition, /*record=*/null, /*document=*/null);
			// The mapped row is attached as the result's object, while the raw row stays in the
			// result as well.
			status.setObject(fOutputMapper.map(row));
		}

		return status;
	}

	/**
	 * Processes a list of ComplexObjects in batches.
	 */
	public TransformerResult transformInBatch(List<ComplexObject> complexObjects) throws TransformerException
	{
		OutputType type = fTransformerDefinition.getOutputType();

		if (fTransformerDefinition.getOutputStrategy() == null) {
			switch (type) {
				case JSON:
				case XML:
					throw new UnsupportedOperationException(type.toString());
				case CO:
					throw new UnsupportedOperationException("ComplexObject output type configured without a ComplexObjectOutputStrategy");
				default:
					throw new UnsupportedOperationException(type.toString());
			}
		}
		// A null output type passes this check, as long as an output strategy is present.
		if (OutputType.CO != type && null != type) {
			throw new UnsupportedOperationException(type.toString());
		}

		List<TransformerRule> rules = fTransformerDefinition.getRuleList().getRules();

		List<TransformerRule> normalRules = new ArrayList<>();
		List<TransformerRule> compositeRules = null;
		List<TransformerRule> wildcardRules = new ArrayList<>();
		List<Map<String, ConverterResult>> rows = new ArrayList<>();

		// Splits the rules into the normal and wildcard lists passed in and returns the composite
		// ones.
		compositeRules = separateCompositeRules(rules, normalRules, wildcardRules);
		rules = normalRules;

		// Create a mapping of symbols and corresponding paths
		Map<String, String> paths = new LinkedHashMap<String, String>(rules.size());
		for (TransformerRule rule : rules) {
			if (StringUtil.notNil(rule.getPath())) {
				paths.put(rule.getSymbol(), rule.getPath());
			}
		}

		int inputSize = complexObjects.size();
		int nominalBatchSize = fTransformerDefinition.getBatchSize();
		List<ComplexObject> resultComplexObjects = new ArrayList<>(inputSize);

		// Rounds up, so 10 objects with a batch size of 4 give 3 batches of 4, 4 and 2.
		int batchCount = (int)Math.ceil((double) inputSize/nominalBatchSize);
		for (int i = 0; i < batchCount; i++) {
			int offset = i * nominalBatchSize;
			int actualBatchSize = Math.min(nominalBatchSize, inputSize - offset);
			// results[k] is the column for rule k, holding one entry per object of the batch, in
			// object order.
			List<ConverterResult>[] results = new List[rules.size()];
			for (int k = 0; k < rules.size(); k++) {
				results[k] = new ArrayList<>();
			}

			// Extract the values of each object in the batch, per rule
			for (int j = 0; j < actualBatchSize; j++) {
				int index = offset + j;
				// rows spans all batches, so row offset + j always belongs to
				// complexObjects.get(offset + j).
				rows.add(new LinkedHashMap<String, ConverterResult>(rules.size()));
				ComplexObject co = complexObjects.get(index);

				// Run the queries and collect the extracted values per symbol
				Map<String, Object> extractedValues = fQueryContext.executeQueries(co, paths);
				int k = 0;
				for (TransformerRule rule : rules) {
					if (StringUtil.notNil(rule.getPath())) {
						// Null values are still added so that every column stays index-aligned
						// with the rows.
						Object value = extractedValues.get(rule.getSymbol());
						// Null values are added as well
						results[k].add(new ConverterResult(value, rule));
					}
					else {
						// Use the value already in the row, if any, otherwise start from an empty one
						ConverterResult currentValue = rows.get(offset + j).get(rule.getSymbol());
						results[k].add(null != currentValue? currentValue : new ConverterResult("", rule));
					}
					k++;
				}
			}

			// Apply adapter rules, if present. The results must be set in a batch context
			int k = 0;
			for (TransformerRule rule : rules) {
				List<AdapterRule> adapterRules = rule.getAdapterRules();
				// Each adapter receives the whole column and the matching window of rows; the
				// window is recomputed from the column's current size before every adapter.
				results[k] = applyAdapterRules(results[k], rows, offset, adapterRules);
				// Columns are written in rule order, so adapters of later rules see symbols
				// already set by earlier rules.
				setSymbolValueInBatch(rows, offset, rule.getSymbol(), (List<Object>)(List<?>)results[k]);
				k++;
			}
			if (!wildcardRules.isEmpty()) {
				for (int j = 0; j < actualBatchSize; j++) {
					int index = offset + j;
					ComplexObject co = complexObjects.get(index);
					List<TransformerRule> normalizedRules = fWildCardRuleProcessor.process(wildcardRules, co);
					// Wildcard rules are expanded per object, because their expansion depends on
					// that object's structure.
					applyRules(rows.get(index), normalizedRules, co);
				}
			}

			if(!compositeRules.isEmpty()) {
				for (int j = 0; j < actualBatchSize; j++) {
					int index = offset + j; 
					ComplexObject co = complexObjects.get(index);
					// Composite rules are normalised per object, because the values they expand
					// into come from that object.
					List<TransformerRule> normalizedRules = normalizeCompositeRules(compositeRules, co);
					applyRules(rows.get(index), normalizedRules, co);
				}
			}

			// Map results directly to the returned List<CO>
			for (int j = offset; j < offset + actualBatchSize; j++) {
				// Only this batch's rows are mapped, and each mapped ComplexObject is appended in
				// input order.
				ComplexObject resultCo = (ComplexObject)fOutputMapper.map(rows.get(j));
				resultComplexObjects.add(resultCo);
			}
		}

		TransformerResult status = new TransformerResult( /*isRecord=*/ false,
				/*outOfBand=*/false, StreamParserState.STREAM_PARSER_NOT_STARTED, /*row=*/null,
				/*outOfBandRow=*/null, rows, fTransformerDefinition, null, null);
		// The result holds both the raw rows and the mapped objects.
		status.setObjects((List)resultComplexObjects);
		return status;
	}

	/**
	 * Applies rules to one ComplexObject into an existing row using raw, unprefixed paths. Unlike
	 * the record transform, a null query result is still wrapped, adapted and set.
	 */
	private void applyRules(Map<String, ConverterResult> row, List<TransformerRule> rules, ComplexObject co) throws TransformerException
	{
		ConverterResult result = null;
		// Create a mapping of symbols and corresponding paths
		Map<String, String> paths = new LinkedHashMap<String, String>(rules.size());
		for (TransformerRule rule : rules) {
			if (StringUtil.notNil(rule.getPath())) {
				paths.put(rule.getSymbol(), rule.getPath());
			}
		}

		// Run the queries and collect the extracted values per symbol
		Map<String, Object> extractedValues = fQueryContext.executeQueries(co, paths);
		for (TransformerRule rule : rules) {
			List<AdapterRule> adapterRules = rule.getAdapterRules();
			if (StringUtil.notNil(rule.getPath())) {
				Object value = extractedValues.get(rule.getSymbol());
				result = new ConverterResult(value, rule);
				result = applyAdapterRules(result, row, adapterRules);
			} else {
				// Use the value already in the row, if any, otherwise start from an empty one
				ConverterResult currentValue = row.get(rule.getSymbol());
				result = applyAdapterRules(null != currentValue? currentValue : new ConverterResult("", rule),
										   row, adapterRules);
			}
			// Set the result
			setSymbolValue(row, rule.getSymbol(), result, /*asArray=*/false);
		}
	}

	/**
	 * Serialises the collection into a single document. The format is chosen by the transformer
	 * type rather than the output type, and rules are not used.
	 */
	public TransformerResult transform(ComplexObjectCollection complexObjectCollection) throws TransformerException
	{
		// Use the document type from the transformer definition to decide which strategy to use to construct the output
		TransformerType type = fTransformerDefinition.getRuleList().getTransformerType();
		IBuilderStrategy builderStrategy;
		Map<String, Object> pathMap;
		switch (type) {
			case JSON:
				builderStrategy = new JsonBuilderStrategy(fTransformerDefinition.getPrintFormat());
				pathMap = complexObjectCollection.getStructureAsJpathMap();
				break;
			case XML:
				builderStrategy = new XmlBuilderStrategy(fTransformerDefinition.getPrintFormat());
				pathMap = (Map<String, Object>)(Map<?,?>)complexObjectCollection.getStructureAsXpathMap();
				break;
			default:
				throw new UnsupportedOperationException(type.toString());
		}
		String document = builderStrategy.buildDocument(pathMap);
		TransformerResult status = new TransformerResult(/*isRecord*/false, /*outOfBand*/false,
				StreamParserState.STREAM_PARSER_NOT_STARTED, null, null, null,
				fTransformerDefinition, null, document);

		return status;
	}

	/**
	 * Advances the stream by one record without applying rules. When the record skip count has
	 * been reached, it returns the raw record in the result.
	 */
	public TransformerResult nextRecord() throws TransformerException, IOException
	{
		Map<String, ConverterResult> outOfBandRow = new LinkedHashMap<String, ConverterResult>();
		Object record = null;

		if (null != fByteChannel) {
			// Move to next record
			String filter = fTransformerDefinition.getRecordPathFilter();
			record = StringUtil.nil(filter) ? fStreamParserContext.getNextObject() : fStreamParserContext.getNextObjectSelect(filter);
		} else {
			record = fStreamParserContext.getNextObject(fDocument);
		}

		if (null != fOutOfBandParserPipeline) {
			// Extract Out-of-band tags
			for (Map.Entry<String, IStreamParserStrategy> e : fOutOfBandParserPipeline.entrySet()) {
				String element = e.getValue().getOutOfBandElement();
				// Out-of-band elements are output in "raw" format
				setSymbolValue(outOfBandRow, e.getKey(), element, /*asArray=*/false);
			}
			if (null == record) {
				// Same state choice as in transform(): the final cascaded parser if present,
				// otherwise the primary context.
				StreamParserState parserState = fFinalStreamParser == null ? fStreamParserContext.getStreamState() : fFinalStreamParser.getStreamState();
				return new TransformerResult(/* isRecord */ false, /* outOfBand */ !outOfBandRow.isEmpty(),
						parserState, /* row */ null, /* outOfBandRow */ outOfBandRow, null, null, null, null);
			}
		}

		// With a skip count of 2, the first two non-null records raise the counter to 2 and come
		// back as non-records. The third and every later record is returned. A null record never
		// moves the counter.
		if (fRecordsSkipped == fTransformerDefinition.getRecordSkipCount())
			return new TransformerResult(/* isRecord */ null != record, /* outOfBand */ !outOfBandRow.isEmpty(),
					fStreamParserContext.getStreamState(), /* row */ null, outOfBandRow, null, null, record, null);
		if (null != record)
			fRecordsSkipped++;
		return new TransformerResult(/* isRecord */ false, /* outOfBand */ !outOfBandRow.isEmpty(), fStreamParserContext.getStreamState(),
				/* row */ null, outOfBandRow, null, null, null, null);
	}

	/**
	 * Chains the adapters: each one receives the previous result and the whole row, so it can
	 * combine other symbols. A null adapter list returns the input unchanged.
	 */
	private ConverterResult applyAdapterRules(ConverterResult result, Map<String, ConverterResult> row, List<AdapterRule> adapterRules)
	{
		if (adapterRules != null) {
			for (AdapterRule ar : adapterRules) {
				// Sequentially apply each underlying adapter rule to the leaf value
				result = ar.evaluate(result, row);
			}
		}
		return result;
	}

	/**
	 * Batch counterpart of the chain above, applied to a whole column together with the row window
	 * starting at offset.
	 */
	private List<ConverterResult> applyAdapterRules(List<ConverterResult> results, List<Map<String, ConverterResult>> rows, int offset, List<AdapterRule> adapterRules)
	{
		if (adapterRules != null) {
			for (AdapterRule ar : adapterRules) {
				// Sequentially apply each underlying adapter rule to the leaf values
				// Note: zero sized lists are allowed
				results = ar.evaluate(results, (List<Map<String, ?>>)(List<?>)rows.subList(offset, offset + results.size()));
			}
		}
		return results;
	}

	private String resolveFullPath(String path)
	{
		// Plain string concatenation with the base path; a null path yields null, so the rule gets
		// no query.
		return null != path ? fTransformerDefinition.getBasePath() + path : null;
	}

	/**
	 * When each value holds a Map, the first is stored as is, the second turns the symbol into a
	 * two-element list, and later ones are appended to that list, for example [m1, m2, m3].
	 */
	private void setSymbolValues(Map<String, ConverterResult> row, String name, List<ConverterResult> values)
	{
		for (Object value : values) {
			setSymbolValue(row, name, value, /*asArray=*/false);	// Set array = false as we essentially want array elements not single arrays for each element
		}
	}

	/**
	 * Merges a value into the row under the stripped symbol; a null value is ignored.
	 */
	private void setSymbolValue(Map<String, ConverterResult> row, String name, Object value, boolean asArray)
	{
		if (null == value) {
			return;
		}

		// Keys are stored under the stripped form of the symbol returned by
		// TransformerRule.stripSymbol.
		name = TransformerRule.stripSymbol(name);
		ConverterResult existingResult = row.get(name);
		if (null != existingResult) {
			// There is an existing ConverterResult object
			if (value instanceof ConverterResult) {
				Object crValue = ((ConverterResult)value).getValue();
				if (crValue instanceof Map) {
					// TODO we should artificially set the type to JSON or XML
					Object existingValue = existingResult.getValue();
					// If the existing value is a Map, replace it with a List of Maps
					if (existingValue instanceof Map) {
						Map crMap = (Map)crValue;
						List<Map> mapList = new ArrayList<Map>();	// don't change existingResult until we add the new map (in case the conversion throws an exception)
						mapList.add((Map)existingValue);
						mapList.add(crMap);
						existingResult.setValue(mapList);
					} else if (existingValue instanceof List) {
						// If the existing value is a List, add it the new Map
						List existingList = (List)existingValue;
						existingList.add(crValue);
					}
				} else {
					// Replace the existing ConverterResult with the new one
					row.put(name, (ConverterResult)value);
				}
			} else {
				// A raw value, such as an out-of-band element string, overwrites the value inside
				// the existing result, which is otherwise kept.
				existingResult.setValue(value);
			}
		} else if (asArray) {
			// This branch casts value to ConverterResult; a value that does not hold a Map leaves
			// the symbol unset.
			Object crValue = ((ConverterResult)value).getValue();
			// Could only wrap maps into arrays
			if (crValue instanceof Map) {
				Map crMap = (Map)crValue;
				// We should artificially set the type to JSON or XML
				List<Map> mapList = new ArrayList<Map>();
				mapList.add(crMap);
				row.put(name, new ConverterResult(mapList));
			}
		} else {
			// Add a ConverterResult object mapped to the current symbol
			row.put(name, value instanceof ConverterResult ? (ConverterResult)value : new ConverterResult(value));
		}
	}

	// Sets the values of one symbol across the rows of a batch
	private void setSymbolValueInBatch(List<Map<String, ConverterResult>> rows, int offset, String name, List<Object> values)
	{
		// Stops at whichever runs out first: the values, or the rows after offset.
		for (int i = 0; i < values.size() && offset + i < rows.size(); i++) {
			setSymbolValue(rows.get(offset + i), name, values.get(i), false);
		}
	}

	@SuppressWarnings("unchecked")
	private List<TransformerRule> normalizeCompositeRules(List<TransformerRule> rules, ComplexObject complexObject)
					throws InvalidCompositePathException, NonIntegralCompositePathsException
	{
		Map<String, List<TransformerRule>> compositeRules = new LinkedHashMap<>();
		Map<String, List<String>> compositeValues = new LinkedHashMap<>();
		Map<String, Integer> compositeValuesOffsets = new LinkedHashMap<>();

		List<TransformerRule> newRules = new ArrayList<>();

		// Null or empty rules, or a null object, are returned as they are.
		if (null == rules || rules.isEmpty() || null == complexObject) {
			return rules;
		}

		// Group rules with similar composite paths and composite symbols
		for (TransformerRule rule : rules) {
			if (rule.isComposite()) {
				String pathKey = rule.getPath();

				if (CompositePathValidator.isPathValid(rule.getSymbol())) {
					if (compositeRules.get(pathKey) == null) {
						compositeRules.put(pathKey, new ArrayList<>());
					}
					compositeRules.get(pathKey).add(rule);

					if (compositeValues.get(pathKey) == null) {
						// The list is produced once per path, from the first rule found with that
						// path; rules that follow with the same path reuse it.
						List<String> values = (List<String>)((ListProducingAdapterRule)rule.getAdapterRules().get(0))
								.evaluate(complexObject.getValue(pathKey).getValue())
								.getValues();

						compositeValues.put(pathKey, values);
					}
					if (compositeValuesOffsets.get(pathKey) == null) {
						compositeValuesOffsets.put(pathKey, new Integer(0));
					}
				} else {
					throw new InvalidCompositePathException(rule.getSymbol(), pathKey);
				}
			} else {
				newRules.add(rule);
			}
		}

		// ...and expand them
		for (Map.Entry<String, List<TransformerRule>> e : compositeRules.entrySet()) {
			List<String> symbolsOfPath = e.getValue().stream()
										.map(v -> v.getSymbol())
										.collect(Collectors.toList());
			try {
				for (TransformerRule compositeRule : e.getValue()) {
					Integer offset = compositeValuesOffsets.get(e.getKey());
					int compositeValuesSize = compositeValues.get(e.getKey()).size();
					int lowerBound = CompositePathValidator.lowerBoundFrom(compositeRule.getSymbol());

					int maxIndex;
					// Without a lower bound, an explicit index caps the expansion, and otherwise
					// the expansion runs to the last value. With one, the values left after offset
					// are shifted by the bound: size 6, offset 2 and lower bound 1 give 6 - 2 + 1
					// - 1 = 4.
					if (lowerBound == -1) {
						int index = CompositePathValidator.indexFrom(compositeRule.getSymbol());
						maxIndex = index == -1 ? compositeValuesSize - 1 : index;

					} else {
						maxIndex = compositeValuesSize - offset + lowerBound - 1;
					}

					List<String> symbols = CompositePathValidator.expandPath(compositeRule.getSymbol(), maxIndex);

					// when more than one adapter rules applied to composite rule,
					// first is consumed by normalizing function above
					int adapterCount = compositeRule.getAdapterRules().size();
					// The first adapter was used above to produce the values, so only the adapters
					// after it are attached to the generated rules.
					List<AdapterRule> adapters = adapterCount > 1 ?
						compositeRule.getAdapterRules().subList(1, adapterCount) : Collections.emptyList();
					List<TransformerRule> newRulesSubset = generateRules(symbols,
							compositeValues.get(e.getKey()), offset, adapters);

					// The offset advances by the number of rules generated and wraps: size 6,
					// offset 2 and 4 new rules give (2 + 4) % 6 = 0, so the next rule on that path
					// starts again at the first value.
					compositeValuesOffsets.put(e.getKey(), (offset + newRulesSubset.size()) % compositeValuesSize);
					newRules.addAll(newRulesSubset);
				}
			} catch (IndexOutOfBoundsException ex) {
				// Reading past the value list during generation is reported as the path's symbols
				// not fitting its values.
				throw new NonIntegralCompositePathsException(symbolsOfPath, e.getKey());
			}
		}

		return newRules;
	}

	/**
	 * Generated rule i takes symbol i and the value at i + offset, and then applies the remaining
	 * adapters.
	 */
	private List<TransformerRule> generateRules(List<String> symbols, List<String> values, int offset, List<AdapterRule> adapters)
	{
		List<TransformerRule> rules = new ArrayList<>(symbols.size());
		for (int i = 0; i < symbols.size(); i++) {
			rules.add(TransformerRule.Builder.create(symbols.get(i))
					.thenConcat(values.get(i + offset))
					.thenAdaptWith(adapters)
					.build());
		}
		return rules;
	}

	private List<TransformerRule> separateCompositeRules(List<TransformerRule> rules, List<TransformerRule> normalRules, List<TransformerRule> wildcardRules )
	{
		List<TransformerRule> compositeRules = new ArrayList<>();
		// For null or empty input the input itself is returned and both output lists stay empty.
		if (null == rules || rules.isEmpty()) {
			return rules;
		}

		for (TransformerRule rule : rules) {
			// The composite check comes first, so a rule that is composite is never classed as a
			// wildcard rule.
			if (rule.isComposite()) {
				compositeRules.add(rule);
			} else if (WildCardRuleProcessor.isWildcardRule(rule)) {
				wildcardRules.add(rule);
			} else {
				normalRules.add(rule);
			}
		}

		return compositeRules;
	}

	public StreamParserContext getStreamParserContext() { return fStreamParserContext; }

	public QueryContext getQueryContext() { return fQueryContext; }
	public TransformerDefinition getTransformerDefinition() { return fTransformerDefinition; }
	public String getTransformerId() { return fTransformerDefinition.getId(); }

	/**
	 * Deletes any data stored for the VDOM; it does nothing when no VDOM was built.
	 */
	public void discardVdom() throws IOException
	{
		if (null != fVdom)
			fVdom.discard();
	}

	private void logWarn(Object message) { Log.warn("Transformer: " + message); }

	/**
	 * Null for the CO type and for a transformer built from a definition alone.
	 */
	private StreamParserContext fStreamParserContext;
	private QueryContext fQueryContext;
	/**
	 * Non-null only after a VDOM compiled successfully in the constructor.
	 */
	private QueryContext fVdomQueryContext;
	private final TransformerDefinition fTransformerDefinition;
	/**
	 * Set only when no input channel was supplied.
	 */
	private Object fDocument;
	private ReadableByteChannel fByteChannel;
	private final Map<String, Object> fDefault;
	/**
	 * Null when the transformer was built from a definition alone.
	 */
	private final CaptureFilter fCaptureFilter;
	/**
	 * Replaced by a ComplexObject output strategy when rule-less leaf extraction is used.
	 */
	private OutputMapper fOutputMapper;
	private IVirtualDOM fVdom;
	private boolean fTransformOnVdom;
	private Map<String, IStreamParserStrategy> fOutOfBandParserPipeline;	// Cascaded parser for out-of-band elements
	private IStreamParserStrategy fFinalStreamParser;					// The last parser in the cascade that will be used for the out-of-band feature
	private int fRecordsSkipped;										// DSR only
	/**
	 * Set only for a JSON or XML document with no rules and no out-of-band rules; when set,
	 * transform() returns leaf maps.
	 */
	private ILeafMapExtractor fLeafMapExtractor;
	/**
	 * Static, so one processor instance is shared by every Transformer.
	 */
	private static final WildCardRuleProcessor fWildCardRuleProcessor = new WildCardRuleProcessor();
}
