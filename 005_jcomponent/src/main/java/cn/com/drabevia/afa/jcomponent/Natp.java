/*
 * Holds one NATP message as three header strings (mc, tc, nc) plus named fields, each of which can
 * carry several values in the order they were added. NatpClient hands this form to NatpCodec to
 * pack a request and to unpack a reply.
 */
package cn.com.drabevia.afa.jcomponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Natp {
	private String mc;
	private String tc;
	private String nc;
	private Map<String, Field> fields = new HashMap<String, Field>();

	public Natp(String mc, String tc, String nc) {
		this.mc = mc;
		this.tc = tc;
		this.nc = nc;
	}

	public void setMc(String mc) {
		this.mc = mc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	public void setNc(String nc) {
		// An empty nc is stored as null here, but the constructor keeps "" as given.
		if ("".equals(nc)) {
			this.nc = null;
		} else {
			this.nc = nc;
		}
	}

	/**
	 * Repeated names append rather than replace: adding "A"="1" then "A"="2" gives
	 * getFieldValue("A") = "1" and getFieldValues("A") = [1, 2].
	 */
	public void addField(String name, String value) {
		Field field = fields.get(name);
		if (field == null) {
			field = new Field(name);
			fields.put(name, field);
		}
		field.addValue(value);
	}

	public String getFieldValue(String name) {
		Field field = fields.get(name);
		if (field != null) {
			return field.getFirstValue();
		} else {
			return null;
		}
	}

	public List<String> getFieldValues(String name) {
		Field field = fields.get(name);
		if (field != null) {
			// Returns the field's own list, so changes to it change the message; only an absent
			// name yields a fresh empty list.
			return field.getValues();
		} else {
			return new ArrayList<String>();
		}
	}

	public List<Field> getFields() {
		// A new list is built on each call, in HashMap order, which need not match the order the
		// fields were added.
		return new ArrayList<Field>(fields.values());
	}

	public String getMc() {
		return mc;
	}

	public String getTc() {
		return tc;
	}

	public String getNc() {
		return nc;
	}


	public static class Field {
		private String name;
		private List<String> values = new ArrayList<String>();

		public Field(String name) {
			this.name = name;
		}

		void addValue(String value) {
			values.add(value);
		}

		public String getFirstValue() {
			if (values.isEmpty()) {
				return null;
			} else {
				return values.get(0);
			}
		}

		public List<String> getValues() {
			return values;
		}

		public String getName() {
			return name;
		}
	}

}
