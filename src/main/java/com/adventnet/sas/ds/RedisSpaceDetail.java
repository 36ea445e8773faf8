package com.adventnet.sas.ds;

import com.zoho.conf.Configuration;

import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * The space details in the grid's Redis (redis.host and redis.port of the settings), where every
 * application server reads them: the hash schemadetail:<customer id> and spacedetail:<user id>.
 */
public class RedisSpaceDetail
{
	public static void putSchemaDetail(Long customerId) throws Exception
	{
		put("schemadetail:" + customerId, SpaceDetailCache.readSchemaDetail(customerId));
	}

	public static void putSpaceDetail(Long userId) throws Exception
	{
		put("spacedetail:" + userId, SpaceDetailCache.readSpaceDetail(userId));
	}

	private static void put(String key, Map<String, String> detail)
	{
		try(Jedis jedis = new Jedis(Configuration.getString("redis.host"), Integer.parseInt(Configuration.getString("redis.port"))))
		{
			jedis.hset(key, detail);
		}
	}
}
