/*
 * Interns strings into eight SynchronizedLRUCache shards chosen by hash code, so equal strings
 * resolve to one instance while rarely used ones age out, and each shard's lock covers only its
 * own share of the strings. The static intern and dump use a shared default of 1000 entries.
 */
package com.glide.sys.cache;

import com.glide.script.api.GlideScriptable;
import com.glide.util.Log;

import java.util.ArrayList;
import java.util.Collections;

@GlideScriptable(name = "GlideStringCache")
public class StringCache
	{
	private final static int SHARD_COUNT = 8;

	private final static StringCache DEFAULT = new StringCache(1000);

	// the default object holds up to 1000 unique strings,
	// split evenly over the shards.
	private SynchronizedLRUCache[] fShards;

	public StringCache(int size)
		{
		// Integer division: 1000 gives 125 per shard, while a size below 8 gives 0, which leaves
		// each shard empty after every put.
		int shardSize = size / SHARD_COUNT;
		fShards = new SynchronizedLRUCache[SHARD_COUNT];
		for (int i = 0; i < SHARD_COUNT; i++)
			fShards[i] = new SynchronizedLRUCache(shardSize);

		}

	public static String intern(String s)
		{
		return DEFAULT.getString(s);
		}

	public String getString(String s)
		{
		if (s == null)
			return null;
		SynchronizedLRUCache cache = getCache(s);
		String ss = (String) cache.get(s);
		if (ss != null)
			return ss;
		cache.put(s, s);
		return s;
		}

	private SynchronizedLRUCache getCache(String s)
		{
		// The remainder is taken before abs, so it lies in -7..7 and abs maps it to 0..7; for
		// example, hash -13 gives -5, then shard 5.
		int i = Math.abs(s.hashCode() % SHARD_COUNT);
		return fShards[i];
		}
	
	@GlideScriptable
	public static void dump()
	   {
	   DEFAULT.dump0();
	   }

	public void dump0()
	   {
	   ArrayList<String> al = new ArrayList<>();
	   for (int i = 0; i < SHARD_COUNT; i++)
	   	{
	   	// values() returns a snapshot copy, so each shard is locked only while it is copied.
	   	al.addAll(fShards[i].values());
	   	}
	   Collections.sort(al);
	   for (int i = 0; i < al.size(); i++)
	   	Log.info("String: '" + al.get(i) + "'");
	   }

	
	}
