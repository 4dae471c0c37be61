package com.norvelin.skysafari;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A settings container used through long handles. Each object holds keyed lists of values and
 * keyed lists of child objects; a handle names one object of such a tree (0 = none). Objects made
 * by createCSettings or readCSettingsFromPath are roots: destroying a root releases the handles of
 * all objects below it, including the children added to it.
 *
 * The file is plain UTF-8 text, one entry a line, indented with tabs:
 *   key = value        a value (numbers are stored in their text form)
 *   key {              a child object, closed by a line holding only }
 * In keys and values, \ = { } tab, CR and LF are written with a backslash escape.
 */
public class CSettings
	{
	private static class Node
		{
		long handle;
		LinkedHashMap<String, ArrayList<String>> values = new LinkedHashMap<String, ArrayList<String>>();
		LinkedHashMap<String, ArrayList<Node>> objects = new LinkedHashMap<String, ArrayList<Node>>();
		}

	private static final HashMap<Long, Node> nodes = new HashMap<Long, Node>();
	private static long nextHandle = 1;

	private static Node newNode()
		{
		Node node = new Node();
		node.handle = nextHandle++;
		nodes.put(node.handle, node);
		return node;
		}

	private static void release(Node node)
		{
		nodes.remove(node.handle);
		for (ArrayList<Node> children : node.objects.values())
			for (Node child : children)
				release(child);
		}

	/**
	 * Makes a new root object holding the value key = value; an empty key gives an empty object.
	 */
	public static synchronized long createCSettings(String key, String value)
		{
		Node node = newNode();
		if (key != null && key.length() > 0)
			addValue(node.handle, key, value);
		return node.handle;
		}

	public static synchronized void destroyCSettings(long handle)
		{
		Node node = nodes.get(handle);
		if (node != null)
			release(node);
		}

	public static synchronized int countObjects(long handle, String key)
		{
		Node node = nodes.get(handle);
		if (node == null || !node.objects.containsKey(key))
			return 0;
		return node.objects.get(key).size();
		}

	public static synchronized long getObject(long handle, String key, int index)
		{
		Node node = nodes.get(handle);
		if (node == null || !node.objects.containsKey(key))
			return 0;
		ArrayList<Node> children = node.objects.get(key);
		if (index < 0 || index >= children.size())
			return 0;
		return children.get(index).handle;
		}

	/**
	 * The child becomes part of the parent's tree: destroying the parent releases it too.
	 */
	public static synchronized void addObject(long handle, String key, long child)
		{
		Node node = nodes.get(handle);
		Node childNode = nodes.get(child);
		if (node == null || childNode == null)
			return;
		if (!node.objects.containsKey(key))
			node.objects.put(key, new ArrayList<Node>());
		node.objects.get(key).add(childNode);
		}

	/**
	 * Returns the value's text, or null when the object has no value at that key and index.
	 */
	public static synchronized String getValue(long handle, String key, int index)
		{
		Node node = nodes.get(handle);
		if (node == null || !node.values.containsKey(key))
			return null;
		ArrayList<String> list = node.values.get(key);
		if (index < 0 || index >= list.size())
			return null;
		return list.get(index);
		}

	public static synchronized String getValue(long handle, String key, int index, String dflt)
		{
		String value = getValue(handle, key, index);
		return value != null ? value : dflt;
		}

	/**
	 * A missing value, or one that is not a number, gives dflt.
	 */
	public static synchronized double getValue(long handle, String key, int index, double dflt)
		{
		String value = getValue(handle, key, index);
		if (value == null)
			return dflt;
		try
			{
			return Double.parseDouble(value.trim());
			}
		catch (NumberFormatException e)
			{
			return dflt;
			}
		}

	public static synchronized void addValue(long handle, String key, String value)
		{
		Node node = nodes.get(handle);
		if (node == null)
			return;
		if (!node.values.containsKey(key))
			node.values.put(key, new ArrayList<String>());
		node.values.get(key).add(value != null ? value : "");
		}

	public static synchronized void addValue(long handle, String key, double value)
		{
		// Double.toString reads back to exactly the same double.
		addValue(handle, key, Double.toString(value));
		}

	/**
	 * Writes the object and everything below it. No flags are defined; the argument is not used.
	 * Returns 1 when the file was written, 0 otherwise.
	 */
	public static synchronized int writeCSettingsToPath(long handle, String path, int flags)
		{
		Node node = nodes.get(handle);
		if (node == null)
			return 0;
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try
			{
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			try
				{
				StringBuilder text = new StringBuilder();
				writeNode(node, "", text);
				writer.write(text.toString());
				}
			finally
				{
				writer.close();
				}
			return 1;
			}
		catch (IOException e)
			{
			return 0;
			}
		}

	private static void writeNode(Node node, String indent, StringBuilder text)
		{
		for (Map.Entry<String, ArrayList<String>> entry : node.values.entrySet())
			for (String value : entry.getValue())
				text.append(indent).append(escape(entry.getKey())).append(" = ").append(escape(value)).append('\n');
		for (Map.Entry<String, ArrayList<Node>> entry : node.objects.entrySet())
			for (Node child : entry.getValue())
				{
				text.append(indent).append(escape(entry.getKey())).append(" {\n");
				writeNode(child, indent + "\t", text);
				text.append(indent).append("}\n");
				}
		}

	/**
	 * Returns a new root object with the file's contents, or 0 when the file is missing,
	 * unreadable or not in this format.
	 */
	public static synchronized long readCSettingsFromPath(String path)
		{
		File file = new File(path);
		if (!file.isFile())
			return 0;
		Node root = newNode();
		ArrayList<Node> stack = new ArrayList<Node>();
		stack.add(root);
		try
			{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			try
				{
				String line;
				while ((line = reader.readLine()) != null)
					{
					int start = 0;
					while (start < line.length() && line.charAt(start) == '\t')
						start++;
					line = line.substring(start);
					if (line.length() == 0)
						continue;
					Node current = stack.get(stack.size() - 1);
					if (line.equals("}"))
						{
						if (stack.size() == 1)
							throw new IOException("unbalanced }");
						stack.remove(stack.size() - 1);
						continue;
						}
					int separator = unescapedIndex(line, '=');
					if (separator > 0 && line.charAt(separator - 1) == ' ' && line.startsWith(" ", separator + 1))
						{
						String key = unescape(line.substring(0, separator - 1));
						addValue(current.handle, key, unescape(line.substring(separator + 2)));
						}
					else if (line.endsWith(" {") && unescapedIndex(line, '{') == line.length() - 1)
						{
						Node child = newNode();
						addObject(current.handle, unescape(line.substring(0, line.length() - 2)), child.handle);
						stack.add(child);
						}
					else
						throw new IOException("bad line: " + line);
					}
				}
			finally
				{
				reader.close();
				}
			if (stack.size() != 1)
				throw new IOException("unclosed object");
			}
		catch (IOException e)
			{
			release(root);
			return 0;
			}
		return root.handle;
		}

	private static int unescapedIndex(String line, char c)
		{
		for (int i = 0; i < line.length(); i++)
			{
			char ch = line.charAt(i);
			if (ch == '\\')
				i++;
			else if (ch == c)
				return i;
			}
		return -1;
		}

	private static String escape(String s)
		{
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			{
			char c = s.charAt(i);
			if (c == '\n')
				out.append("\\n");
			else if (c == '\r')
				out.append("\\r");
			else if (c == '\t')
				out.append("\\t");
			else if (c == '\\' || c == '=' || c == '{' || c == '}')
				out.append('\\').append(c);
			else
				out.append(c);
			}
		return out.toString();
		}

	private static String unescape(String s)
		{
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
				{
				char next = s.charAt(++i);
				if (next == 'n')
					out.append('\n');
				else if (next == 'r')
					out.append('\r');
				else if (next == 't')
					out.append('\t');
				else
					out.append(next);
				}
			else
				out.append(c);
			}
		return out.toString();
		}
	}
