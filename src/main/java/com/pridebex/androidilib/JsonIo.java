package com.pridebex.androidilib;

public class JsonIo {

	private class JsonContent {
		private int desc;
		public String name;
		public String info;
		
		public int get_type() { return desc & 0x03; }
		public int get_count() { return (desc >> 2) & 0xFFFF; }
		public int get_flags() { return (desc >> 18) & 0x03; }
		public int get_base() { return (desc >> 20) & 0xFFF; }
		
		public void set_type(int type) { desc &= ~0x03; desc |= type; }
		public void set_count(int count) { desc &= ~0x3FFFC; desc |= count << 2; }
		public void set_flags(int flags) { desc &= ~0xC0000; desc |= flags << 18; }
		public void set_base(int base) { desc &= 0x00FFFFF; desc |= base << 20; }
		public void set_desc(int type, int count, int flags, int base) { desc = type | ((count & 0xFFFF) << 2) | (flags << 18) | (base << 20); }
	}

	public static final int JSON_FLAG_QUOTED = 0x0001;
	public static final int JSON_FLAG_INCOMPLETE = 0x0002;

	public static final int JSON_TYPE_OBJECT = 0;
	public static final int JSON_TYPE_ARRAY = 1;
	public static final int JSON_TYPE_VALUE = 2;
	public static final int JSON_TYPE_ANY = 0xFF;

	public static final int JSON_ID_NONE = 0xFFFF;
	public static final int JSON_ID_ROOT = 0xFFFF;

	private static final int JSON_MAX_ITEM = (1024*3);

	private JsonContent[] content = new JsonContent[JSON_MAX_ITEM];
	private int index;

	public void reset() {
		index = 0;
		content = new JsonContent[JSON_MAX_ITEM];
	}

	public int add(int type, int flags, int base, String name, String info) {
		int res = 0;

		int current = base >= index ? 0 : base + content[base].get_count() + 1;
		if (current == index && index < JSON_MAX_ITEM) {
			content[current] = new JsonContent();
			content[current].set_desc(type, type == JSON_TYPE_OBJECT || type == JSON_TYPE_ARRAY ? 0 : info.length(), flags, base);
			content[current].name = name;
			content[current].info = info;
			res = current;
			for (; base < index; base = content[base].get_base()) {
				content[base].set_count(content[base].get_count() + 1);
			}
			index++;
		}
		return res;
	}
	public int add_object(int base, String name) {
		return add(JSON_TYPE_OBJECT, 0, base, name, null);
	}
	public int add_array(int base, String name) {
		return add(JSON_TYPE_ARRAY, 0, base, name, null);
	}
	public void add_string(int base, String name, String info) {
		if (info != null)
			add(JSON_TYPE_VALUE, JSON_FLAG_QUOTED, base, name, info);
	}
	public void add_json(int base, String name, String info) {
		if (info != null)
			add(JSON_TYPE_VALUE, 0, base, name, info);
	}
	public void add_int(int base, String name, int value) {
		add(JSON_TYPE_VALUE, 0, base, name, String.valueOf(value));
	}
	public void add_unsigned(int base, String name, int value) {
		if (value >= 0)
			add(JSON_TYPE_VALUE, 0, base, name, String.valueOf(value));
		else
			add(JSON_TYPE_VALUE, 0, base, name, String.valueOf(value + 0x100000000L));
	}
	public void add_bool(int base, String name, boolean value) {
		add(JSON_TYPE_VALUE, 0, base, name, value ? "true" : "false");
	}

	public int encode_to_string(int current, StringBuilder str) {
		int i;
		int added;
		int added_sum = 1;
		switch (content[current].get_type()) {
		case JSON_TYPE_OBJECT:
			str.append('{');
			for (i = 0; i < content[current].get_count();) {
				if (content[current+i+1].get_type() != JSON_TYPE_VALUE || content[current+i+1].info != null) {
					if (i != 0) str.append(',');
					str.append('"');
					str.append(content[current+i+1].name);
					str.append("\":");
					added = encode_to_string(current+i+1, str);
					i = i + added;
					added_sum = added_sum + added;
				}
				else {
					i++;
				}
			}
			str.append('}');
			break;
		case JSON_TYPE_ARRAY:
			str.append('[');
			for (i = 0; i < content[current].get_count();) {
				if (i != 0) str.append(',');
				added = encode_to_string(current+i+1, str);
				i = i + added;
				added_sum = added_sum + added;
			}
			str.append(']');
			break;
		case JSON_TYPE_VALUE:
			if ((content[current].get_flags() & JSON_FLAG_QUOTED) != 0) {
				str.append('"');
				for (i = 0; i < content[current].info.length(); i++) {
					char c = content[current].info.charAt(i);
					switch (c) {
					case '"': str.append("\\\""); break;
					case '\\': str.append("\\\\"); break;
					case 0x00: str.append("\\u0000"); break;
					case 0x01: str.append("\\u0001"); break;
					case 0x02: str.append("\\u0002"); break;
					case 0x03: str.append("\\u0003"); break;
					case 0x04: str.append("\\u0004"); break;
					case 0x05: str.append("\\u0005"); break;
					case 0x06: str.append("\\u0006"); break;
					case 0x07: str.append("\\u0007"); break;
					case 0x08: str.append("\\b"); break;
					case 0x09: str.append("\\t"); break;
					case 0x0a: str.append("\\n"); break;
					case 0x0b: str.append("\\u000b"); break;
					case 0x0c: str.append("\\f"); break;
					case 0x0d: str.append("\\r"); break;
					case 0x0e: str.append("\\u000e"); break;
					case 0x0f: str.append("\\u000f"); break;
					case 0x10: str.append("\\u0010"); break;
					case 0x11: str.append("\\u0011"); break;
					case 0x12: str.append("\\u0012"); break;
					case 0x13: str.append("\\u0013"); break;
					case 0x14: str.append("\\u0014"); break;
					case 0x15: str.append("\\u0015"); break;
					case 0x16: str.append("\\u0016"); break;
					case 0x17: str.append("\\u0017"); break;
					case 0x18: str.append("\\u0018"); break;
					case 0x19: str.append("\\u0019"); break;
					case 0x1a: str.append("\\u001a"); break;
					case 0x1b: str.append("\\u001b"); break;
					case 0x1c: str.append("\\u001c"); break;
					case 0x1d: str.append("\\u001d"); break;
					case 0x1e: str.append("\\u001e"); break;
					case 0x1f: str.append("\\u001f"); break;
					default: str.append(c); break;
					}
				}
				str.append('"');
			}
			else {
				str.append(content[current].info);
			}
			break;
		}
		return added_sum;
	}
	public void encode(StringBuilder str) {
		if (index != 0)
			encode_to_string(0, str);
	}

	private int nextindex(int i) {
		return content[i].get_type() == JSON_TYPE_OBJECT || content[i].get_type() == JSON_TYPE_ARRAY ?
				i + 1 + content[i].get_count() : i + 1;
	}

	private int get_first(int type, int base) {
		int maxindex;
		int i;
		if (base == JSON_ID_ROOT) {
			if (index == 0) return JSON_ID_NONE;
			i = 0;
			maxindex = index-1;
		}
		else {
			i = base + 1;
			maxindex = base + content[base].get_count();
		}
		while (i <= maxindex && type != JSON_TYPE_ANY && content[i].get_type() != type) {
			i = nextindex(i);
		}
		return i > maxindex ? JSON_ID_NONE : i;
	}

	String get_name(int handle) { return content[handle].name; }
	String get_info(int handle) { return content[handle].info; }
	int get_flags(int handle) { return content[handle].get_flags(); }

	int get_next(int type, int base, int i) {
		int maxindex;
		if (base == JSON_ID_ROOT) {
			maxindex = index-1;
		}
		else {
			maxindex = base + content[base].get_count();
		}
		i = nextindex(i);
		while (i <= maxindex && type != JSON_TYPE_ANY && content[i].get_type() != type) {
			i = nextindex(i);
		}
		return i > maxindex ? JSON_ID_NONE : i;
	}

	int get_id(int type, int base, int flags, String name) {
		int res = JSON_ID_NONE;
		for (int i = get_first(type, base); i != JSON_ID_NONE; i = get_next(type, base, i)) {
			if (content[i].get_flags() == flags) {
				if (name == null) {
					if (content[i].name == null) res = i;
				} else {
					if (content[i].name != null && content[i].name.equals(name)) res = i;
				}
			}
			if (res != JSON_ID_NONE) break;
		}
		return res;
	}
	public String get_value(int base, int flags, String name) {
		int id = get_id(JSON_TYPE_VALUE, base, flags, name);
		return id == JSON_ID_NONE ? null : content[id].info;
	}
	public int get_object(int base, String name) {
		return get_id(JSON_TYPE_OBJECT, base, 0, name);
	}
	int get_array(int base, String name) {
		return get_id(JSON_TYPE_ARRAY, base, 0, name);
	}
	public String get_string(int base, String name) {
		return get_value(base, JSON_FLAG_QUOTED, name);
	}

	boolean whitespace(char c) {
		return c == ' ' || c == '\r' || c == '\n' || c == '\t';
	}

	boolean unquoted(char c) {
		return c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	int skip_whitespace(String p, int i) {
		while (i < p.length() && whitespace(p.charAt(i))) i++;
		return i;
	}

	int unescape(String p, int i, StringBuilder str) {
		while (i < p.length() && p.charAt(i) != '"') {
			char c = p.charAt(i);
			if (c == '\\') {
				i++;
				if (i == p.length()) return p.length();
				switch (p.charAt(i)) {
				case '"': str.append("\""); break;
				case '\\': str.append("\\"); break;
				case '/': str.append("/"); break;
				case 'b': str.append("\b"); break;
				case 'f': str.append("\f"); break;
				case 'n': str.append("\n"); break;
				case 'r': str.append("\r"); break;
				case 't': str.append("\t"); break;
				case 'u':
					i++;
					if(i+4 > p.length()) return p.length();
					try {
						c = (char)Integer.parseInt(p.substring(i, i + 4), 16);
					}
					catch (NumberFormatException e) {
						return p.length();
					}
					str.append(String.valueOf(c));
					i += 3;
				}
			}
			else {
				str.append(c);
			}
			i++;
		}
		return i;
	}

	int read(String p, int i, int base, String name) {
		int t;

		i = skip_whitespace(p, i);
		if (i < p.length() && index >= JSON_MAX_ITEM) {
			return p.length() + 1;
		}
		if (i == p.length()) {
			if (base != JSON_ID_ROOT) {
				i = p.length() + 1;
			}
		}
		else if (p.charAt(i) == '{') {
			i++;
			content[index] = new JsonContent();
			content[index].set_desc(JSON_TYPE_OBJECT, 0, 0, base);
			// members of this object refer to it as their base
			base = index;
			content[index].name = name;
			content[index].info = null;
			index++;
			do {
				i = skip_whitespace(p, i);
				if (i >= p.length()) {
					break;
				}
				if (p.charAt(i) == '}') {
					content[base].set_count(index - base - 1);
					return i + 1;
				}
				else {
					if (index == base+1) {
						// first member, no separator expected
					}
					else if (p.charAt(i) == ',') {
						i++;
						i = skip_whitespace(p, i);
					}
					else {
						return p.length() + 1;
					}
					if (i < p.length() && p.charAt(i) == '"') {
						i++;
					}
					else {
						return p.length() + 1;
					}
					StringBuilder n = new StringBuilder();
					i = unescape(p, i, n);
					if (i == p.length()) {
						return p.length() + 1;
					}
					else if (p.charAt(i) == '"') {
						i++;
					}
					else {
						return p.length() + 1;
					}
					i = skip_whitespace(p, i);
					if (i < p.length() && p.charAt(i) == ':') {
						i++;
					}
					else {
						return p.length() + 1;
					}
					i = read(p, i, base, n.toString());
				}
			} while (i < p.length());
			i = p.length() + 1;
		}
		else if (p.charAt(i) == '[') {
			i++;
			content[index] = new JsonContent();
			content[index].set_desc(JSON_TYPE_ARRAY, 0, 0, base);
			// elements of this array refer to it as their base
			base = index;
			content[index].name = name;
			content[index].info = null;
			index++;
			do {
				i = skip_whitespace(p, i);
				if (i >= p.length()) {
					break;
				}
				if (p.charAt(i) == ']') {
					content[base].set_count(index - base - 1);
					return i + 1;
				}
				else {
					if (index == base+1) {
						// first element, no separator expected
					}
					else if (p.charAt(i) == ',') {
						i++;
					}
					else {
						return p.length() + 1;
					}
					i = read(p, i, base, null);
				}
			} while (i < p.length());
			i = p.length() + 1;
		}
		else if (p.charAt(i) == '\"') {
			i++;
			StringBuilder v = new StringBuilder();
			i = unescape(p, i, v);
			if (i < p.length()) {
				content[index] = new JsonContent();
				content[index].set_desc(JSON_TYPE_VALUE, v.length(), JSON_FLAG_QUOTED, base);
				content[index].name = name;
				content[index].info = v.toString();
				index++;
				i++;
			}
			else {
				i = p.length() + 1;
			}
		}
		else if (unquoted(p.charAt(i))) {
			t = i;
			i++;
			while (i < p.length() && unquoted(p.charAt(i))) {
				i++;
			}
			if (i < p.length() || index == 0) {
				content[index] = new JsonContent();
				content[index].set_desc(JSON_TYPE_VALUE, i-t, 0, base);
				content[index].name = name;
				content[index].info = p.substring(t, i);
				index++;
			}
			else {
				i = p.length() + 1;
			}
		}
		else {
			i = p.length() + 1;
		}
		return i;
	}

	public boolean decode(String p) {
		index = 0;
		int i = read(p, 0, JSON_ID_ROOT, null);
		i = skip_whitespace(p, i);
		return i == p.length();
	}
}
