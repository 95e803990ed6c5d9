/*
 * Writes query results as OData JSON, with the envelope chosen by odataVersion: version 1 uses
 * {"d" : [...]}, version 2 uses {"d" : {"results": [...]}}, and version 3 or later uses a metadata
 * or context link followed by "value":[...] with an optional count. setupNames must run before
 * writeEntry because it builds the type name and entity URI used in metadata links. writeFeedStart
 * opens the array, and writeEntry appends one object per row, including related-entity properties.
 * The output is flushed once more than 150 rows are pending. entryCount decides when a comma is
 * needed between entries.
 */
package BelriVel;

import java.util.Enumeration;
import java.util.Vector;

class ODataJsonWriter extends FeedWriter {
	/**
	 * Member names of the metadata object that versions below 3 write into every entry.
	 */
	public static String METADATA_KEY = "__metadata";
	public static String URI_KEY = "uri";
	public static String TYPE_KEY = "type";
	/**
	 * Any value above zero means the next entry needs a leading ", ".
	 */
	private int entryCount = 0;
	private String qualifiedTypeName = null;
	private String entityUri = null;

	private boolean started = false;

	@Override
	public void setupNames(ScriptExecutionContext context) throws ServiceException {
		super.setupNames(context);
		// For example, namespace "Ns" and type "Item" give "Ns.Item".
		qualifiedTypeName = schemaNamespace + "." + entityTypeName;
		entityUri = serviceRoot + entitySetName;
	}

	@Override
	protected boolean supportsTopLevelWrite() {
		return true;
	}

	@Override
	protected void markStarted(ScriptExecutionContext context, ServiceException error)
			throws ServiceException {
		super.markStarted(context, error);
		started = true;
	}

	@Override
	protected void writeFeedStart(ScriptExecutionContext context, DataMap data)
			throws ServiceException {
		// A JSONP callback is used only when it consists of word characters, "$" and "."; any
		// other value leaves plain JSON.
		String callback = requestOptions.getText("odata:callback", true);
		if (!ScriptUtils.isEmpty(callback) && callback.matches("[\\w$.]+")) {
			output.append(callback).append("(");
		}
		if (odataVersion >= 3.0d) {
			String metadataContext = "";
			// A missing count is written as 0.
			String count = requestOptions.getText("odata:return_count", true);
			if (odataVersion >= 4.0d) {
				output.append("{\"@odata.context\":\"");
			} else {
				output.append("{\"odata.metadata\":\"");
			}
			output.append(serviceRoot).append("$metadata#").append(OsUtils.escape(entitySetName))
					.append("\",");
			if (odataVersion < 4.0d) {
				String inlineCount = requestOptions.getText("odata:inlinecount", true);
				// Version 3 writes the count only for inlinecount allpages; for example, a count
				// of 42 gives "odata.count":42, before the array.
				if (OsUtils.isEqual(inlineCount, "allpages")) {
					metadataContext = "\"odata.count\":"
							+ (count == null ? "0" : count) + ",";
				}
			} else {
				String countOption = requestOptions.getText("odata:count", true);
				// Version 4 writes the count when $count is true or a return_count value is
				// present.
				if (OsUtils.toBoolean(countOption, false)
						|| !OsUtils.isEmpty(requestOptions.getText("odata:return_count", false))) {
					metadataContext = "\"@odata.count\":"
							+ (count == null ? "0" : count) + ",";
				}
			}
			if (!OsUtils.isEmpty(metadataContext)) {
				output.append(metadataContext);
			}
			// The array is left open for the entries that follow.
			output.append("\"value\":[");
		} else {
			if (odataVersion == 1.0d) {
				output.append("{\r\n");
				output.append("\"d\" : ");
			} else {
				output.append("{\r\n");
				output.append("\"d\" : {\r\n");
				output.append("\"results\": ");
			}
			output.append("[");
		}
	}

	@Override
	protected void writeEntry(ScriptExecutionContext context, DataMap data)
			throws ServiceException {
		String keyType;
		writtenRows++;
		prepareRow(data);
		// A single entity gets its callback and context link inside its own object, not in a feed
		// header.
		if (singleEntity) {
			String callback = requestOptions.getText("odata:callback", true);
			if (!ScriptUtils.isEmpty(callback) && callback.matches("[\\w$.]+")) {
				output.append(callback).append("(");
			}
		}
		if (entryCount > 0) {
			output.append(", ");
		}
		output.append("{");
		if (singleEntity) {
			if (odataVersion >= 3.0d) {
				if (odataVersion >= 4.0d) {
					output.append("\"@odata.context\":\"").append(serviceRoot)
							.append("$metadata#").append(OsUtils.escape(entitySetName))
							.append("/$entity\"");
				} else {
					output.append("\"odata.metadata\":\"").append(serviceRoot)
							.append("$metadata#").append(OsUtils.escape(entitySetName))
							.append("/@Element\"");
				}
				appendSeparator();
			} else {
				// Below version 3, a single entity is wrapped in an extra "d" object, which is
				// closed near the end of the entry.
				output.append("\"d\" : {\r\n");
			}
		}
		if (odataVersion < 3.0d) {
			// An empty key makes writeMetadataLinkTo use entityKey.
			writeMetadataLink(entityUri, qualifiedTypeName, "");
		}
		DataMap relationshipData = context.getData();
		// Relationship indexes in the row data are 1-based.
		for (int relationIndex = 1; relationIndex <= data.countOf("relationship:name"); relationIndex++) {
			String relationshipName = data.getValueAt("relationship:name", relationIndex);
			String translatedName = OsUtils.normalizeName(relationshipName);
			String entityName = data.getValueAt("relationship:table", relationIndex);
			String relationshipType = data.getValueAt("relationship:type", relationIndex);
			// Context data holds related columns under keys of the form "<relationship>:<column>".
			Vector prefixedColumns = relationshipData.matchKeys(
					translatedName + ":*");
			if (prefixedColumns.size() > 0) {
				String key;
				Vector fieldNames = (Vector) relationshipFields
						.get(translatedName);
				// The row count comes from "<relationship>_count" and defaults to 0; relationships
				// of kind 1 always write exactly one row.
				int rowCount = OsUtils
						.toInt(data.getValue(translatedName + "_count"), 0);
				if (OsUtils.relationshipKind(relationshipType) == 1) {
					rowCount = 1;
				}
				if (odataVersion < 3.0d) {
					appendSeparator();
				}
				output.append("\"").append(relationshipName).append("\": ");
				Boolean allNull = true;
				StringBuffer rows = new StringBuffer();
				String[] columnNames = new String[prefixedColumns.size()];
				String[] columnKeys = new String[prefixedColumns.size()];
				String[] columnTypes = new String[prefixedColumns.size()];
				for (int columnIndex = 0; columnIndex < prefixedColumns.size(); columnIndex++) {
					String column = prefixedColumns.get(columnIndex).toString();
					// Only the columns listed for the relationship are kept, or all of them when
					// none are listed; skipped slots stay null and are passed over below. Each
					// type is read from "<relationship>_<column>_type".
					if ((null == fieldNames || fieldNames.contains(column)) &&column.startsWith(translatedName + ":")) {
										columnNames[columnIndex] = column;
										columnKeys[columnIndex] = relationshipData.getText(column, true);
										columnTypes[columnIndex] = relationshipData.getValue(translatedName + "_" 	+ column.substring(translatedName.length() + 1) + "_type");
					}
				}
				int r = 0;
				while (r < rowCount) {
					boolean wroteColumn;
					rows.append("{");
					if (odataVersion < 3.0d) {
						// Keys are read at 1-based index r+1; string keys are quoted, so string
						// abc becomes ('abc') while 7 becomes (7).
						key = data
								.getValueAt(translatedName + "_key", r + 1);
						if (!OsUtils.isEmpty(key)) {
							keyType = data.getValueAt(translatedName + "_key_type", r + 1);
							if (OsUtils.equalsIgnoreCase(keyType, "string")) {
								key = "'" + key + "'";
							}
							key = "(" + key + ")";
						}
						writeMetadataLinkTo(serviceRoot
								+ entityName, schemaNamespace + "." + entityName, key, rows);
						appendSeparatorTo(rows);
					}
					wroteColumn = false;
					for (int col = 0; col < columnNames.length; col++) {
						if (null != columnNames[col]) {
							// Cells are keyed by column plus "_" and the 0-based row, such as
							// "orders:id_0".
							String cellValue = data.getValue(
											columnNames[col]+ "_" + r);
							// allNull stays true only if every cell in every row is empty.
							if (allNull && !OsUtils.isEmpty(cellValue)) {
								allNull = false;
							}
							if (wroteColumn) {
								appendSeparatorTo(rows);
							}
							String name = columnKeys[col];
							writePropertyTo(name,columnTypes[col], cellValue, 							rows);
							wroteColumn = true;
						}
					}
					rows.append("}");
					if (r < rowCount - 1) {
						appendSeparatorTo(rows);
					}
					r++;
				}
				// When all cells are empty, kind 0 writes [] and other kinds write null; otherwise
				// kind 0 is wrapped in an array and other kinds are written as bare objects.
				if (allNull) {
					if (OsUtils.relationshipKind(relationshipType) == 0) {
						output.append("[]");
					} else {
						output.append("null");
					}
				} else if (OsUtils.relationshipKind(relationshipType)== 0) {
					output.append("[").append(rows).append("]");
				} else {
					output.append(rows);
				}
				// From version 3 on there is no leading metadata, so the separator follows the
				// relationship instead of preceding it.
				if (odataVersion > 2.0d) {
					appendSeparator();
				}
			}
		}
		Enumeration keys;
		boolean wroteField = false;
		// Field names come from the row itself or from the configured column map.
		if (useRowColumns) {
			keys = data.getKeys((String) null, false)
					.elements();
		} else {
			keys = columnMap.keys();
		}
		while (keys.hasMoreElements()) {
			String fieldName = (String) keys.nextElement();
			FeedWriter.FieldInfo fieldInfo = resolveField(fieldName);
			String aliasedName = OsUtils.normalizeName(fieldInfo.name);
			// A field is written when there is no $select, when $select includes "*", or when it
			// names the field's normalized name.
			if (selectedFields.size() <= 0 || selectedFields.containsKey("*") || selectedFields
					.containsKey(aliasedName)) {
					String propertyName;
					keyType = fieldInfo.type;
					// Values are looked up by raw name first and then by normalized name; only the
					// first value is written.
					Vector fieldValues = data.getValues(fieldName, true);
					if (null == fieldValues) {
						fieldValues = data.getValues(aliasedName, true);
					}
					// Below version 3, every field follows the metadata and so needs a separator;
					// from version 3 on, separators go only between fields.
					if (odataVersion < 3.0d || wroteField) {
						appendSeparator();
					}
					if (useRowColumns) {
						propertyName = fieldName;
					} else {
						propertyName = fieldInfo.name;
					}
					String value = null == fieldValues ? null : (String) fieldValues
							.elementAt(0);
					writeProperty(propertyName, keyType, value);
					wroteField = true;
			}
		}
		if (!wroteField) {
			// With no plain fields, the ", " left after the last relationship is removed.
			trimTrailingComma(output);
		}
		if (singleEntity && odataVersion <= 2.0d) {
			output.append("}");
		}
		output.append("}");
		pendingRows++;
		// A flush happens on the 151st pending row and resets the counter.
		if (pendingRows > 150) {
			flush(context);
			pendingRows = 0;
		}
		entryCount++;
	}

	private void writeMetadataLink(String uri, String typeName, String key) {
		writeMetadataLinkTo(uri, typeName, key, output);
	}

	private void writeMetadataLinkTo(String uri, String typeName, String key,
			StringBuffer buffer) {
		buffer.append("\r\n\"").append(METADATA_KEY).append("\": {\r\n");
		// A null uri leaves out the uri member, and an empty key falls back to entityKey.
		if (uri != null) {
			if (OsUtils.isEmpty(key)) {
				key = entityKey.toString();
			}
			buffer.append("\"")
					.append(URI_KEY).append("\": \"").append(uri).append(key)
					.append("\"");
		}
		if (typeName != null) {
			if (uri != null) {
				appendSeparatorTo(buffer);
			}
			buffer.append("\"").append(TYPE_KEY).append("\": \"")
					.append(typeName).append("\"\r\n");
		}
		buffer.append("}");
	}

	private void trimTrailingComma(StringBuffer buffer) {
		// Removes a single trailing ", " when the buffer ends with one.
		String trailingText = ", ";
		if (OsUtils.isEqual(trailingText, buffer.substring(buffer
				.length() - trailingText.length()))) {
			buffer.delete(buffer.length() - trailingText.length(),
					buffer.length());
		}
	}
}
