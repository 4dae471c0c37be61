/*
 * Stand-in for com.android.vending.expansion.zipfile.ZipResourceFile of the APK expansion zip
 * library (not on a package registry). It reads a real zip file with java.util.zip and offers the
 * members the app calls: getEntriesAt(path), getAssetFileDescriptor(path) and getInputStream(path).
 * A descriptor needs a file: each entry asked for is extracted once to a folder beside the zip.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
	{
	public static final class ZipEntryRO
		{
		public final String mZipFileName;
		public final String mFileName;
		public long mUncompressedLength;

		ZipEntryRO(String zipFileName, String fileName, long uncompressedLength)
			{
			mZipFileName = zipFileName;
			mFileName = fileName;
			mUncompressedLength = uncompressedLength;
			}
		}

	private final File zipFile;
	private final File extractDir;
	private final LinkedHashMap<String, ZipEntryRO> entries = new LinkedHashMap<String, ZipEntryRO>();

	public ZipResourceFile(String zipFileName) throws IOException
		{
		zipFile = new File(zipFileName);
		extractDir = new File(zipFile.getPath() + ".extracted");
		ZipFile zip = new ZipFile(zipFile);
		try
			{
			Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements())
				{
				ZipEntry entry = e.nextElement();
				entries.put(entry.getName(), new ZipEntryRO(zipFileName, entry.getName(), entry.getSize()));
				}
			}
		finally
			{
			zip.close();
			}
		}

	/**
	 * The entries directly in the folder path (ending in "/"), the folder's own entry included.
	 */
	public ZipEntryRO[] getEntriesAt(String path)
		{
		if (path == null)
			path = "";
		ArrayList<ZipEntryRO> result = new ArrayList<ZipEntryRO>();
		for (ZipEntryRO entry : entries.values())
			if (entry.mFileName.startsWith(path) && entry.mFileName.indexOf('/', path.length()) == -1)
				result.add(entry);
		return result.toArray(new ZipEntryRO[0]);
		}

	/**
	 * A descriptor of the entry's bytes, or null when the zip has no such entry.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
		{
		ZipEntryRO entry = entries.get(assetPath);
		if (entry == null || assetPath.endsWith("/"))
			return null;
		try
			{
			File file = extract(entry);
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, 0, file.length());
			}
		catch (IOException e)
			{
			return null;
			}
		}

	/**
	 * A stream of the entry's bytes, or null when the zip has no such entry.
	 */
	public InputStream getInputStream(String assetPath) throws IOException
		{
		ZipEntryRO entry = entries.get(assetPath);
		if (entry == null || assetPath.endsWith("/"))
			return null;
		return new FileInputStream(extract(entry));
		}

	private synchronized File extract(ZipEntryRO entry) throws IOException
		{
		File file = new File(extractDir, entry.mFileName);
		if (file.isFile() && file.length() == entry.mUncompressedLength && file.lastModified() >= zipFile.lastModified())
			return file;
		file.getParentFile().mkdirs();
		ZipFile zip = new ZipFile(zipFile);
		try
			{
			InputStream in = zip.getInputStream(zip.getEntry(entry.mFileName));
			OutputStream out = new FileOutputStream(file);
			try
				{
				byte[] buffer = new byte[65536];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				}
			finally
				{
				in.close();
				out.close();
				}
			}
		finally
			{
			zip.close();
			}
		return file;
		}
	}
