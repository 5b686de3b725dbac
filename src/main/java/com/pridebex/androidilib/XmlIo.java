/*
 * Builds an XML document as a flat, pre-order array of nodes and writes it out as text. Each node
 * packs its type, a count, a 3-bit href field, a one-bit flag and its parent's index into one int.
 * A tag's count is its number of descendants, so its subtree fills the next count slots. Callers
 * add a tag, then its attributes, content and child tags while it is still the newest open tag,
 * and then call encode, which walks the tree from slot 0.
 */
package com.pridebex.androidilib;

public class XmlIo {

	private class XmlContent {
		/**
		 * Bits 0-2 hold the type, 3-15 the count, 16-18 href, 19 the flag and 20-31 the base.
		 * XML_ROOT_TAG keeps only its low 12 bits, 4095, which still exceeds any index below 3072.
		 */
		private int desc;											
		public String info;

		public int get_type() { return desc & 0x0007; }
		public int get_count() { return (desc >> 3) & 0x1FFF; }
		public int get_href() { return (desc >> 16) & 0x0007; }
		public int get_flags() { return (desc >> 19) & 0x0001; }
		public int get_base() { return (desc >> 20) & 0x0FFF; }

		public void set_type(int type) { desc &= ~0x0007; desc |= type; }
		public void set_count(int count) { desc &= ~0xFFF8; desc |= count << 3; }
		public void set_href(int href) { desc &= ~0x70000; desc |= href << 16; }
		public void set_flags(int flags) { desc &= ~0x80000; desc |= flags << 19; }
		public void set_base(int base) { desc &= 0x00FFFFF; desc |= base << 20; }
		public void set_desc(int type, int count, int href, int flags, int base) { desc =
				type | ((count & 0x1FFF) << 3) | (href << 16) | (flags << 19) | (base << 20); }

	}

	public static final int XML_ERROR_INCOMPLETE = 0x0001;
	public static final int XML_ERROR_FATAL      = 0x0002;

	public static final int XML_FLAG_COMPLETE = 0x0001;

	public static final int XML_TYPE_TAG = 0;
	public static final int XML_TYPE_ATTRIB = 1;
	public static final int XML_TYPE_ATTRIB_VALUE = 2;
	public static final int XML_TYPE_CONTENT = 3;
	public static final int XML_TYPE_HREF = 5;
	public static final int XML_TYPE_ANY = 255;

	private static final int XML_MAX_TAG = (1024*3);
	private static final int XML_MAX_ID = 32;

	private XmlContent[] content = new XmlContent[XML_MAX_TAG];
	private int index;
	private int error;

	public static final int XML_NO_TAG = 0xFFFF;
	public static final int XML_ROOT_TAG = 0xFFFF;

	public void reset() {
		error = 0;
		index = 0;
		content = new XmlContent[XML_MAX_TAG];
	}

	public int add(int type, int base, String info) {
		int res = 0;
		// Nodes are stored flat in pre-order, so an add only succeeds when base's subtree ends at
		// index, meaning base is the newest open tag, and the store has room (for an attribute's
		// name, room for its value too). Otherwise nothing is stored and 0 is returned. A base at
		// or above index, such as XML_ROOT_TAG, is accepted only while the store is empty.
		int current = base >= index ? 0 : base + content[base].get_count() + 1;
		// An attribute name needs a spare slot for the value that follows it: at index 3070 the
		// name is accepted (3071 < 3072), but at 3071 it is refused.
		if (current == index && index + (type == XML_TYPE_ATTRIB ? 1 : 0) < XML_MAX_TAG) {
			content[current] = new XmlContent();
			// For a tag, count is its number of descendants; for every other type, it is info's
			// length, of which the 13 bits keep only the low part: the encoder walks info itself.
			content[current].set_desc(type, type == XML_TYPE_TAG ? 0 : info.length(), 0, 0, base);
			content[current].info = info;
			res = current;
			// Every ancestor's count grows by one, so each subtree range covers the new node; the
			// walk stops at the root's base, which is at or above index.
			for (; base < index; base = content[base].get_base()) {
				content[base].set_count(content[base].get_count() + 1);
			}
			index++;
		}
		return res;
	}

	public void set_complete(int base) {
		content[base].set_flags(XML_FLAG_COMPLETE);
	}

	public int get_base(int current) { return content[current].get_base(); }

	public int add_tag(int base, String info) {
		return add(XML_TYPE_TAG, base, info);
	}

	public void add_attrib(int base, String name, String value) {
		// The value lands in the slot right after the name because the name already advanced
		// base's subtree end to index.
		add(XML_TYPE_ATTRIB, base, name);
		add(XML_TYPE_ATTRIB_VALUE, base, value);
	}

	public void add_attrib_bool(int base, String name, boolean value) {
		add(XML_TYPE_ATTRIB, base, name);
		add(XML_TYPE_ATTRIB_VALUE, base, value ? "true" : "false");
	}

	public void add_attrib_int(int base, String name, int value) {
		add(XML_TYPE_ATTRIB, base, name);
		add(XML_TYPE_ATTRIB_VALUE, base, String.valueOf(value));
	}

	public void add_attrib_unsigned(int base, String name, int value) {
		add(XML_TYPE_ATTRIB, base, name);
		// A negative int is read as unsigned by adding 2^32, so -1 is written as 4294967295.
		if (value >= 0)
			add(XML_TYPE_ATTRIB_VALUE, base, String.valueOf(value));
		else
			add(XML_TYPE_ATTRIB_VALUE, base, String.valueOf(value + 0x100000000L));
	}

	public void add_attrib_string(int base, String name, String value) {
		add(XML_TYPE_ATTRIB, base, name);
		add(XML_TYPE_ATTRIB_VALUE, base, value);
	}

	public void add_content(int base, String value) {
		add(XML_TYPE_CONTENT, base, value);
	}

	public void encode_to_string(int current, StringBuilder str) {
		int i;
		switch(content[current].get_type()) {
		case XML_TYPE_TAG:
			boolean has_no_content = true;

			str.append('<');
			str.append(content[current].info);
			// The first pass writes the attributes into the start tag and notes whether any
			// content or child tag exists; it skips each child tag's whole subtree, so the child's
			// own attributes are never seen here.
			for (i = 0; i < content[current].get_count();) {
				if (content[current+i+1].get_type() == XML_TYPE_ATTRIB) {
					encode_to_string(current + i + 1, str);
					i++;
				}
				else if (content[current+i+1].get_type() == XML_TYPE_CONTENT) {
					i++;
					has_no_content = false;
				}
				else if (content[current+i+1].get_type() == XML_TYPE_TAG) {
					i = i + 1 + content[current+i+1].get_count();
					has_no_content = false;
				}
				else {
					i++; // attribute values are written together with their attribute
				}
			}
			// A tag holding only attributes becomes self-closing, for example <a x="1"/>.
			if (has_no_content) {
				str.append('/');
				str.append('>');
			}
			else {
				str.append('>');
				// The second pass writes child tags and content in the order they were added.
				for (i = 0; i < content[current].get_count();) {
					if (content[current+i+1].get_type() == XML_TYPE_TAG) {
						encode_to_string(current + i + 1, str);
						i = i + 1 + content[current+i+1].get_count();
					}
					else if (content[current+i+1].get_type() == XML_TYPE_CONTENT) {
						encode_to_string(current+i+1, str);
						i++;
					}
					else {
						i++; // attributes were already written in the start tag
					}
				}
				str.append('<');
				str.append('/');
				str.append(content[current].info);
				str.append('>');
			}
			break;
		case XML_TYPE_ATTRIB:
			// The count holds the name's length, cut to 13 bits, so an empty name writes neither
			// the name nor its value.
			if (content[current].get_count()!=0) {
				str.append(' ');
				str.append(content[current].info);
				str.append('=');
				// The value sits in the next slot, as add_attrib stores it.
				encode_to_string(current+1, str);
			}
			break;
		case XML_TYPE_ATTRIB_VALUE:
			str.append('"');
			// Quotes, markup characters and line breaks become entities, so the value cannot end
			// its quotes early.
			for (i = 0; i < content[current].info.length(); i++) {
				char c = content[current].info.charAt(i);
				switch (c) {
				case '&': str.append("&amp;"); break;
				case '<': str.append("&lt;"); break;
				case '>': str.append("&gt;"); break;
				case '"': str.append("&quot;"); break;
				case '\'': str.append("&apos;"); break;
				case '\n': str.append("&#xA;"); break;
				case '\r': str.append("&#xD;"); break;
				default: str.append(c); break;
				}
			}
			str.append('"');
			break;
		case XML_TYPE_CONTENT:
			// Content text is appended exactly as stored, with no entity escaping.
			str.append(content[current].info);
			break;
		}
	}
	public void encode(StringBuilder str) {
		// An empty store writes nothing, and a non-empty one always starts from the node in slot
		// 0.
		if (index != 0)
			encode_to_string(0, str);
	}
}
