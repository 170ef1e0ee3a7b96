/*
 * Holds one database record as a map from column name to value, and converts stored values on read
 * into numbers, strings, booleans, dates, JSON or nested rows. Missing or null values fall back to
 * zero, empty or null. The overloads that take a default return it only when the key is absent,
 * and otherwise call the one-argument getter. Optional field metadata, set by callers, maps each
 * field to its table and column; getTableNames and translate read it, so it must be set before
 * they are called. getInsertSQL and getUpdateSQL build single-table SQL objects from the keys that
 * are columns of that table.
 */
package common.data;

import beans.translate.Translate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import common.BaseClass;
import common.YosException;
import common.data.db.DBConnect;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 存储数据库单行数据类
 */

public class Row extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * fastjson turns a Map into a JSONObject, so the cast holds; nested values are converted too.
	 */
	public JSONObject toJsonObject() {
		return (JSONObject) JSON.toJSON(this);
	}

	/**
	 * Copies only the named fields; a name the row lacks is put with a null value.
	 */
	public JSONObject toJsonObject(String... fieldnames) {
		JSONObject jsonObject = new JSONObject();
		for (String fieldname : fieldnames) {
			jsonObject.put(fieldname, get(fieldname));
		}
		return jsonObject;
	}

	/**
	 * If this row already has rowindex, the incoming map is copied and its rowindex dropped, so
	 * the existing marker is kept and the caller's map stays unchanged; if this row has none, an
	 * incoming rowindex is copied in.
	 */
	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {// rowindex用于修改记录标志，不参与操作记录的新建、入库等
		if (this.containsKey("rowindex")) {
			m = new HashMap<>(m);
			m.remove("rowindex");
		}
		super.putAll(m);
	}

	/**
	 * A null value and any value whose text is "null" in any case both give "", so a stored string
	 * "NULL" reads as "".
	 */
	public String getString(String fieldname) {
		Object object = this.get(fieldname);
		if (object == null || String.valueOf(object).equalsIgnoreCase("null")) {
			return "";
		}
		return String.valueOf(object);
	}

	/**
	 * The default is used only when the key is absent; a key mapped to null still yields "".
	 */
	public String getString(String fieldname, String defaultvalue) {// 默认值
		return this.containsKey(fieldname) ? this.getString(fieldname)
				: defaultvalue;
	}

	/**
	 * Other Number types are truncated by longValue, so Double 3.9 gives 3; strings go through
	 * Long.parseLong, so "12.5" or "" throw NumberFormatException.
	 */
	public long getLong(String fieldname) {
		Object object = this.get(fieldname);
		if (object != null) {
			if (object instanceof Long) {
				return (Long) object;
			} else if (object instanceof Number) {// 其他Number类型 Double Float
				// Integer Short Byte
				return ((Number) object).longValue();
			} else if (object instanceof String) {

				return Long.parseLong(object.toString());
			} else {
				// Any other type reaches this cast and throws ClassCastException.
				return (Long) object;
			}
		} else {
			return 0;
		}
	}

	public long getLong(String fieldname, long defaultvalue) {
		return this.containsKey(fieldname) ? this.getLong(fieldname)
				: defaultvalue;
	}

	/**
	 * Wider numbers are narrowed by intValue and wrap, so Long 4294967297 gives 1; strings must be
	 * plain integers.
	 */
	public int getInteger(String fieldname) {
		Object object = this.get(fieldname);
		if (object != null) {
			if (object instanceof Integer) {
				return (Integer) object;
			} else if (object instanceof Number) {// 其他Number类型 Double Float Long
				// Short Byte
				return ((Number) object).intValue();
			} else if (object instanceof String) {

				return Integer.parseInt(object.toString());
			} else {
				return (Integer) object;
			}
		} else {
			return 0;
		}
	}

	public int getInteger(String fieldname, int defaultvalue) {
		return this.containsKey(fieldname) ? this.getInteger(fieldname)
				: defaultvalue;
	}

	/**
	 * Narrowing wraps, so Integer 70000 gives 70000 - 65536 = 4464.
	 */
	public short getShort(String fieldname) {
		Object object = this.get(fieldname);
		if (object != null) {
			if (object instanceof Short) {
				return (Short) object;
			} else if (object instanceof Number) {// 其他Number类型 Double Float
				// Integer Long Byte
				return ((Number) object).shortValue();
			} else if (object instanceof String) {

				return Short.parseShort(object.toString());
			} else {
				return (Short) object;
			}
		} else {
			return 0;
		}
	}

	public short getShort(String fieldname, short defaultvalue) {
		return this.containsKey(fieldname) ? this.getShort(fieldname)
				: defaultvalue;
	}

	/**
	 * Narrowing wraps, so Integer 300 gives 300 - 256 = 44.
	 */
	public byte getByte(String fieldname) {
		Object object = this.get(fieldname);
		if (object != null) {
			if (object instanceof Byte) {
				return (Byte) object;
			} else if (object instanceof Number) {// 其他Number类型 Double Float
				// Integer Long Short
				return ((Number) object).byteValue();
			} else if (object instanceof String) {

				return Byte.parseByte(object.toString());
			} else {
				return (Byte) object;
			}
		} else {
			return 0;
		}
	}

	/**
	 * The Byte default is unboxed, so it must not be null when the key is absent.
	 */
	public byte getByte(String fieldname, Byte defaultvalue) {
		return this.containsKey(fieldname) ? this.getByte(fieldname)
				: defaultvalue;
	}

	public float getFloat(String fieldname) {
		Object object = this.get(fieldname);
		if (object != null) {
			if (object instanceof Float) {
				return (Float) object;
			} else if (object instanceof Number) {// 其他Number类型 Double
				// Integer Long Short Byte
				return ((Number) object).floatValue();
			} else if (object instanceof String) {

				return Float.parseFloat(object.toString());
			} else {
				return (Float) object;
			}
		} else {
			return 0;
		}
	}

	public float getFloat(String fieldname, float defaultvalue) {
		return this.containsKey(fieldname) ? this.getFloat(fieldname)
				: defaultvalue;
	}

	/**
	 * Unlike the other numeric getters, a value of any other type returns 0 instead of failing;
	 * strings are parsed by Double.parseDouble, so "1e3" gives 1000.0.
	 */
	public double getDouble(String fieldname) {
		Object object = this.get(fieldname);
		if (object != null) {
			if (object instanceof Double) {
				return (Double) object;
			} else if (object instanceof BigDecimal) {
				return ((BigDecimal) object).doubleValue();
			} else if (object instanceof Number) {// 其他Number类型 Float
				// Integer Long Short Byte

				return ((Number) object).doubleValue();
			} else if (object instanceof String) {

				return Double.parseDouble(object.toString());
			}
		}
		return 0;

	}

	public double getDouble(String fieldname, double defaultvalue) {
		return this.containsKey(fieldname) ? this.getDouble(fieldname)
				: defaultvalue;
	}

	/**
	 * BigInteger converts exactly; other values go through toString, so Double 0.1 gives 0.1, not
	 * its binary expansion. A non-numeric string throws NumberFormatException, and null or missing
	 * gives zero.
	 */
	public BigDecimal getBigDecimal(String fieldname) {
		Object object = this.get(fieldname);
		if (object != null) {
			if (object instanceof BigDecimal) {
				return (BigDecimal) object;
			} else if (object instanceof BigInteger) {
				return new BigDecimal((BigInteger) object);
			} else {
				return new BigDecimal(object.toString());
			}
		} else {
			return new BigDecimal("0");
		}
	}

	public BigDecimal getBigDecimal(String fieldname, BigDecimal defaultvalue) {
		return this.containsKey(fieldname) ? this.getBigDecimal(fieldname)
				: defaultvalue;
	}

	/**
	 * Strings are true for "true" in any case, "1", or "y"/"Y"; integral boxes are true only for
	 * exactly 1, so 2 is false. Double, BigDecimal and other types are always false.
	 */
	public boolean getBoolean(String fieldname) {
		Object object = this.get(fieldname);
		if (object != null) {
			if (object instanceof Boolean) {
				return (Boolean) object;
			} else if (object instanceof String) {

				return "true".equalsIgnoreCase(object.toString())
						|| "1".equals(object.toString())
						|| "Y".equalsIgnoreCase(object.toString());
			} else if (object instanceof Byte) {

				return ((Byte) object) == 1;
			} else if (object instanceof Short) {

				return ((Short) object) == 1;
			} else if (object instanceof Integer) {

				return ((Integer) object) == 1;
			} else if (object instanceof Long) {

				return ((Long) object) == 1;
			}
		}
		return false;
	}

	/**
	 * The Boolean default is unboxed, so it must not be null when the key is absent.
	 */
	public boolean getBoolean(String fieldname, Boolean defaultvalue) {
		return this.containsKey(fieldname) ? this.getBoolean(fieldname)
				: defaultvalue;
	}

	/**
	 * A ten-character string is taken as date-only and padded with a midnight time before parsing
	 * with BaseClass.dateTimeFormat; a string that fails to parse is printed and, not being a
	 * Date, ends in null.
	 */
	public Date getDate(String fieldname) {
		Object object = this.get(fieldname);
		if (object != null) {
			if (object instanceof String) {
				String value = object.toString();
				if (value.length() == 10) {
					value += " 00:00:00.0";
				}
				try {
					return BaseClass.dateTimeFormat.parse(value);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if (object instanceof Date) {
				return (Date) this.get(fieldname);
			} else if (object instanceof Timestamp) {
				return new Date(((Timestamp) object).getTime());
			}
		}
		return null;
	}

	public Date getDate(String fieldname, Date defaultvalue) {
		return this.containsKey(fieldname) ? this.getDate(fieldname)
				: defaultvalue;
	}

	/**
	 * An empty string gives an empty array; otherwise the value's text is parsed. Any exception,
	 * including the NullPointerException from a missing or null field, also gives an empty array,
	 * and a stored JSONArray is re-parsed into a new one.
	 */
	public JSONArray getJSONArray(String fieldname) {
		Object object = this.get(fieldname);
		if ((object instanceof String) && (object.toString().equals(""))) {
			return new JSONArray();
		} else {
			try {
				return JSONArray.parseArray(object.toString());
			} catch (Exception e) {

				return new JSONArray();
			}
		}
	}

	public JSONArray getJSONArray(String fieldname, JSONArray defaultvalue) {
		return this.containsKey(fieldname) ? this.getJSONArray(fieldname)
				: defaultvalue;
	}

	/**
	 * Same rules as getJSONArray; Feature.OrderedField keeps the key order of the parsed text.
	 */
	public JSONObject getJSONObject(String fieldname) {
		Object object = this.get(fieldname);
		if ((object instanceof String) && (object.toString().equals(""))) {
			return new JSONObject();
		} else {
			try {

				return JSONObject.parseObject(object.toString(),
						Feature.OrderedField);
			} catch (Exception e) {

				return new JSONObject();
			}
		}
	}

	public JSONObject getJSONObject(String fieldname, JSONObject defaultvalue) {
		return this.containsKey(fieldname) ? this.getJSONObject(fieldname)
				: defaultvalue;
	}

	/**
	 * The fallback Rows is new and not stored, so adding to it does not change this row.
	 */
	public Rows getRows(String linkname) {// 针对带Row关联查询的下级子表
		Object object = this.get(linkname);
		if (object instanceof Rows) {
			return (Rows) object;
		} else {
			return new Rows();
		}
	}

	/**
	 * The fallback Row is new and not stored in this row.
	 */
	public Row getRow(String linkname) {// 针对带Row关联查询的下级子表
		Object object = this.get(linkname);
		if (object instanceof Row) {
			return (Row) object;
		} else {
			return new Row();
		}
	}

	/**
	 * Writes every entry as a child of rows/row0, with keys as element names, in HashMap iteration
	 * order; null becomes the text "null" and other values use toString. An empty row gives a
	 * document with no root element.
	 */
	public String toXml() {// Row里不含Rows的
		Document document = DocumentHelper.createDocument();
		if (this.size() > 0) {
			Iterator<String> it = this.keySet().iterator();
			ArrayList<String> keys = new ArrayList<String>();
			while (it.hasNext())
				keys.add(it.next());
			Element root = document.addElement("rows");
			Element rowElement = root.addElement("row0");
			for (String key : keys) {
				Object value = this.get(key);
				Element e = rowElement.addElement(key);

				if (value == null) {
					e.addText("null");
				} else {
					e.addText(this.get(key).toString());
				}

			}

		}
		return document.asXML();
	}

	/**
	 * Values come in HashMap iteration order, not column order; use the overload with field names
	 * when position matters.
	 */
	public ArrayList<Object> toList() {
		ArrayList<Object> list = new ArrayList<Object>();
		for (String fieldname : this.keySet()) {
			list.add(this.get(fieldname));
		}
		return list;
	}

	/**
	 * Values follow the given name order; a name the row lacks adds null.
	 */
	public ArrayList<Object> toList(ArrayList<String> fieldnames) {
		ArrayList<Object> list = new ArrayList<Object>();
		for (String fieldname : fieldnames) {
			list.add(this.get(fieldname));
		}
		return list;
	}

	/**
	 * Fills only public fields whose names are keys in the row, choosing the getter by simple type
	 * name, so a String "5" in an int field becomes 5; other types such as float or BigDecimal are
	 * skipped. Any exception stops the loop, is printed, and the partly filled object is returned.
	 */
	@SuppressWarnings("unchecked")
	public <T> T toPOJO(T pojo) {

		try {
			Field[] pojofields = pojo.getClass().getFields();
			for (Field field : pojofields) {
				String fieldname = field.getName();
				if (this.containsKey(fieldname)) {
					String fieldtype = field.getType().getSimpleName();
					switch (fieldtype) {
					case "String":
						field.set(pojo, this.getString(fieldname));
						break;
					case "int":
					case "Integer":
						field.set(pojo, this.getInteger(fieldname));
						break;
					case "long":
					case "Long":
						field.set(pojo, this.getLong(fieldname));
						break;
					case "short":
					case "Short":
						field.set(pojo, this.getShort(fieldname));
						break;
					case "double":
					case "Double":
						field.set(pojo, this.getDouble(fieldname));
						break;
					case "boolean":
					case "Boolean":
						field.set(pojo, this.getBoolean(fieldname));
						break;
					case "Date":
						field.set(pojo, this.getDate(fieldname));
						break;
					case "Object":
						field.set(pojo, this.get(fieldname));
						break;

					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return pojo;
	}

	/**
	 * Stored and returned as given; nothing in this class fills or reads it.
	 */
	private ArrayList<String> fieldlist;// 字段列表
	/**
	 * Stays null until setFieldMetaMap or setFieldTypeMap is called; getFieldMeta, getTableNames
	 * and translate dereference it.
	 */
	private HashMap<String, FieldMeta> fieldMetaMap;// 用于翻译等功能，设定其字段的元数据属性

	public void setFieldList(ArrayList<String> fieldlist) {
		this.fieldlist = fieldlist;
	}

	public ArrayList<String> getFieldList() {
		return this.fieldlist;
	}

	public HashMap<String, FieldMeta> getFieldMetaMap() {
		return this.fieldMetaMap;
	}

	public FieldMeta getFieldMeta(String fieldname) {
		return this.fieldMetaMap.get(fieldname);
	}

	/**
	 * Collects distinct table names in map iteration order, de-duplicated by a linear contains
	 * check.
	 */
	public ArrayList<String> getTableNames() {
		ArrayList<String> arrayList = new ArrayList<String>();
		for (FieldMeta fieldMeta : this.fieldMetaMap.values()) {
			if (!arrayList.contains(fieldMeta.getTable_name())) {
				arrayList.add(fieldMeta.getTable_name());
			}
		}
		return arrayList;
	}

	public void setFieldMetaMap(HashMap<String, FieldMeta> fieldMetaMap) {
		this.fieldMetaMap = fieldMetaMap;
	}

	/**
	 * Creates the metadata map if needed, then updates the type of an existing FieldMeta in place
	 * or adds a new one, so other metadata already set is kept.
	 */
	@Deprecated
	public void setFieldTypeMap(HashMap<String, Class> keytypemap) {// 合并
		// fieldTypeMap
		// 与
		// fieldMetaMap
		FieldMeta fieldMeta = null;
		if (this.fieldMetaMap == null) {
			this.fieldMetaMap = new HashMap<String, FieldMeta>();
		}
		for (String fieldname : keytypemap.keySet()) {
			fieldMeta = null;
			if (this.fieldMetaMap.containsKey(fieldname)) {
				fieldMeta = this.fieldMetaMap.get(fieldname);
			} else {
				fieldMeta = new FieldMeta();
			}
			fieldMeta.setFieldtype(keytypemap.get(fieldname));
			this.fieldMetaMap.put(fieldname, fieldMeta);
		}
	}

	// 设置语种翻译
	public void translate_simple(String languagecode, String... fieldnames) throws YosException{
		// Each field is overwritten with the translation of its string value; a field the row
		// lacks is translated from "" and then added.
		for (String fieldname : fieldnames) {
			this.put(fieldname,Translate.getSimpleTranslate(languagecode,this.getString(fieldname)));
		}
	}
	
	/**
	 * Each field needs a FieldMeta entry; fields whose table name is empty stay unchanged. The
	 * record id is the long value of idcolumn, 0 if absent.
	 */
	public void translate(String languagecode,String idcolumn, String... fieldnames) throws YosException {
		for (String fieldname : fieldnames) {
			FieldMeta fieldMeta = this.getFieldMeta(fieldname);
			String tablename = fieldMeta.getTable_name();
			if(!tablename.equals("")){//只有表信息完整才能进行多语翻译
				this.put(fieldname,Translate.getTranslate(languagecode, tablename,this.getLong(idcolumn), fieldMeta.getColumn_name(),this.getString(fieldname)));
			}
			
		}
	}

	/**
	 * 仅支持单表记录增删改操作
	 */
	public InsertSQL getInsertSQL(String tablename) throws YosException {// 仅适用于单表插入操作！
		// Opens a new DBConnect per call. Only keys that exactly match a column name of the table
		// are set, and an empty or null value is sent as the text "null".
		InsertSQL insertSQL = SQLFactory
				.createInsertSQL(new DBConnect(), tablename);
		ArrayList<String> tc = insertSQL.getTableColumnNames(tablename);
		String value = "";
		for (String fieldname : this.keySet()) {
			if (tc.contains(fieldname)) {
				value = this.getString(fieldname);// 如果某个字段的值为空，需要给一个值为“null”insert入空值
				value = value.equals("") ? "null" : value;
				insertSQL.setValue(fieldname, value);
			}
		}

		return insertSQL;
	}

	/**
	 * The unique column, as named by UpdateSQL, must be present as an exact key, or YosException
	 * is thrown.
	 */
	public UpdateSQL getUpdateSQL(String tablename) throws YosException {
		UpdateSQL updateSQL = SQLFactory
				.createUpdateSQL(new DBConnect(), tablename);

		if (!this.containsKey(updateSQL.uniquecolumnname)) {
			throw new YosException("当前row没有包含唯一ID字段");
		}

		ArrayList<String> tc = updateSQL.getTableColumnNames(tablename);

		String value = "";
		// Keys matched case-insensitively to the unique column set the id via getLong, and siteid
		// goes to setSiteid; neither becomes a SET value. Other table columns follow the insert
		// rule, with empty values sent as "null".
		for (String fieldname : this.keySet()) {
			if (fieldname.equalsIgnoreCase(updateSQL.uniquecolumnname)) {
				updateSQL.setUniqueid(this.getLong(fieldname));
			} else if (fieldname.equalsIgnoreCase("siteid")) {
				updateSQL.setSiteid(this.getString(fieldname));
			} else if (tc.contains(fieldname)) {

				value = this.getString(fieldname);// 如果某个字段的值为空，需要给一个值为“null”update入空值
				value = value.equals("") ? "null" : value;
				updateSQL.setValue(fieldname, value);

			}
		}
		return updateSQL;
	}

	/**
	 * Empty means toString falls back to the map's default text.
	 */
	String toStringvalue = "";

	/**
	 * Each call appends rather than replaces; fields a="x" and b="y" give " x y", with a leading
	 * space.
	 */
	public Row setToStringValue(String... fieldnames) {
		for (String fieldname : fieldnames) {
			toStringvalue += " " + this.getString(fieldname);
		}
		return this;
	}

	@Override
	public String toString() {
		if (toStringvalue.equals(""))
			return super.toString();
		else
			return toStringvalue;
	}

}
