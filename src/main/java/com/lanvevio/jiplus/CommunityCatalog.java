/*
 * Caches, per vehicle id in SharedPreferences, a catalog of community-shared items fetched from
 * the cloud. syncCatalog requests the catalog with an empty version; if the reply demands version
 * selection, it requests once per listed version. buildCatalog merges those replies into one
 * object, which is checked against the cached revision and then committed. loadCachedCatalog reads
 * it back and revalidates it. validateCatalog checks the local shape and then hands an expanded
 * copy to CloudCatalog.validateCatalog.
 */
package com.lanvevio.jiplus;

import android.content.Context;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** 缓存云端公开的车友分享名称。 */
final class CommunityCatalog {
	private static final String catalogPrefsName = "jiplus_community_catalog";
	/**
	 * Upper bound on the items array checked in validateCatalog.
	 */
	private static final int maxItems = 10000;
	/**
	 * Upper bound on availableVersions, checked both in syncCatalog and in validateCatalog.
	 */
	private static final int maxVersions = 50;

	private CommunityCatalog() {
	}

	static JSONObject loadCachedCatalog(Context context, String vehicleId) {
		// Missing context or id, or a hidden model, yields null, as does an empty cache below.
		if (context == null || vehicleId == null || vehicleId.length() == 0
				|| CarModels.findModel(vehicleId).hidden) return null;
		String raw = context.getSharedPreferences(catalogPrefsName, Context.MODE_PRIVATE)
				.getString(vehicleId, "");
		if (raw == null || raw.length() == 0) return null;
		try {
			// Floor 0 only rejects negative revisions; the model check on the next line can still
			// discard the cache as stale.
			JSONObject catalog = validateCatalog(new JSONObject(raw), vehicleId, 0);
			CarModels.CarModel model = CarModels.findModel(vehicleId);
			if (catalog.optLong("revision", 0) < model.order) return null;
			return catalog;
		} catch (Exception error) {
			// Any parse or validation failure makes a corrupt cache behave as absent.
			return null;
		}
	}

	static JSONObject syncCatalog(Context context, String vehicleId) throws Exception {
		JSONObject startup = requestCatalog(context, vehicleId, "");
		long oldRevision = 0;
		CloudCatalog.validateCatalog(startup, vehicleId, 0);
		JSONArray versions = startup.optJSONArray("availableVersions");
		// Checked before any per-version request, so an oversized list costs only the startup
		// fetch.
		if (versions != null && versions.length() > maxVersions) {
			throw new IllegalArgumentException("车机版本资料过多，请联系管理员整理");
		}
		java.util.List<JSONObject> versionCatalogs = new java.util.ArrayList<JSONObject>();
		if (startup.optBoolean("requiresVersionSelection", false)) {
			if (versions == null || versions.length() == 0) {
				throw new IllegalArgumentException("云端未返回可用的车机版本");
			}
			for (int i = 0; i < versions.length(); i++) {
				String version = versions.getString(i).trim();
				if (version.length() == 0) continue;
				// Blank entries are skipped, but one entry over 80 characters or with control
				// characters aborts the whole sync.
				if (version.length() > 80 || hasControlChars(version)) {
					throw new IllegalArgumentException("车机版本资料无效");
				}
				versionCatalogs.add(requestCatalog(context, vehicleId, version));
			}
		} else {
			// Without version selection, the startup reply is the only catalog merged.
			versionCatalogs.add(startup);
		}
		JSONObject catalog = buildCatalog(vehicleId, startup,
				versionCatalogs.toArray(new JSONObject[versionCatalogs.size()]));
		JSONObject current = loadCachedCatalog(context, vehicleId);
		// The cached revision becomes the floor, so a reply with a lower revision throws and
		// leaves the stored cache unchanged. With no readable cache the floor is 0.
		if (current != null) oldRevision = current.optLong("revision", 0);
		validateCatalog(catalog, vehicleId, oldRevision);
		// commit() writes synchronously; a false result throws, so callers never receive a catalog
		// that was not stored.
		if (!context.getSharedPreferences(catalogPrefsName, Context.MODE_PRIVATE).edit()
				.putString(vehicleId, catalog.toString()).commit()) {
			throw new IllegalStateException("车友分享缓存保存失败");
		}
		return catalog;
	}

	private static boolean hasControlChars(String value) {
		for (int i = 0; value != null && i < value.length(); i++) {
			char c = value.charAt(i);
			// Rejects characters below 0x20, including tab and newline, and DEL; a null value
			// returns false.
			if (c < 0x20 || c == 0x7f) return true;
		}
		return false;
	}

	static JSONObject buildCatalog(String vehicleId, JSONObject startup,
			JSONObject... versionCatalogs) throws Exception {
		CloudCatalog.validateCatalog(startup, vehicleId, 0);
		// Every version reply must carry this same revision. If startup says 7 and one version
		// reply says 8, the cloud changed mid-sync and the build fails.
		long revision = startup.getLong("revision");
		java.util.Map<String, JSONObject> items =
				new java.util.LinkedHashMap<String, JSONObject>();
		java.util.Set<String> availableVersions =
				new java.util.LinkedHashSet<String>();
		if (versionCatalogs == null || versionCatalogs.length == 0) {
			throw new IllegalArgumentException("车友分享目录没有可读取的版本");
		}
		for (JSONObject catalog : versionCatalogs) {
			CloudCatalog.validateCatalog(catalog, vehicleId, 0);
			if (catalog.optBoolean("requiresVersionSelection", false)
					|| catalog.getLong("revision") != revision) {
				throw new IllegalArgumentException("同步期间车友目录已改变，请重试");
			}
			mergeCommunityItems(catalog, vehicleId, items, availableVersions);
		}
		// LinkedHashMap keeps items in first-seen order across the versions.
		JSONArray catalogEntries = new JSONArray(items.values());
		JSONObject result = new JSONObject()
				.put("schema", 1)
				.put("communityCatalogSchema", 1)
				.put("vehicleId", vehicleId)
				.put("vehicle", startup.optString("vehicle",
						CarModels.findModel(vehicleId).name))
				.put("revision", revision)
				.put("items", catalogEntries)
				.put("availableVersions", new JSONArray(availableVersions))
				.put("fetchedAt", System.currentTimeMillis());
		// The merged result passes the same checks as a cached catalog, with floor 0; syncCatalog
		// applies the real floor afterwards.
		return validateCatalog(result, vehicleId, 0);
	}

	// 合并各版本的社区项；同一键在不同版本中资料不同时报错。
	private static void mergeCommunityItems(JSONObject catalog, String vehicleId,
			java.util.Map<String, JSONObject> items, java.util.Set<String> versions)
			throws Exception {
		String version = VehicleVersionMerger.normalizeModel(vehicleId,
				catalog.optString("systemVersion", ""));
		// An empty normalized version is not recorded in availableVersions.
		if (version.length() > 0) versions.add(version);
		JSONArray source = catalog.getJSONArray("items");
		for (int i = 0; i < source.length(); i++) {
			JSONObject item = source.getJSONObject(i);
			// Non-community items are skipped here, whereas validateCatalog throws on them.
			if (!"community".equals(item.optString("origin", ""))) continue;
			String key = item.getString("key");
			// The copy, made by serializing and reparsing, keeps the merged map from sharing
			// objects with the reply.
			JSONObject copy = new JSONObject(item.toString());
			JSONObject previous = items.get(key);
			// An item repeated identically in several versions is kept once; any textual
			// difference aborts the merge.
			if (previous != null && !previous.toString().equals(copy.toString())) {
				throw new IllegalArgumentException("同一车友功能在不同版本中的资料冲突：" + key);
			}
			items.put(key, copy);
		}
	}

	private static JSONObject requestCatalog(Context context, String vehicleId,
			String systemVersion) throws Exception {
		// Both query values are URL-encoded; a null version is sent as empty.
		String path = "/api/property-library/catalog?vehicle="
				+ URLEncoder.encode(vehicleId, "UTF-8")
				+ "&systemVersion="
				+ URLEncoder.encode(systemVersion == null ? "" : systemVersion,
						"UTF-8");
		return new JSONObject(AppInfo.fetchText(context, path));
	}

	static JSONObject validateCatalog(JSONObject catalog, String vehicleId,
			long minimumRevision) throws Exception {
		if (catalog.optInt("schema", 0) != 1
				|| catalog.optInt("communityCatalogSchema", 0) != 1
				|| !vehicleId.equals(catalog.optString("vehicleId", ""))) {
			throw new IllegalArgumentException("车友分享目录车型或格式不匹配");
		}
		long revision = catalog.getLong("revision");
		// Negative revisions are rejected even when the floor is 0.
		if (revision < minimumRevision || revision < 0) {
			throw new IllegalArgumentException("车友分享目录版本回退，保留本地缓存");
		}
		JSONArray source = catalog.getJSONArray("items");
		if (source.length() > maxItems) {
			throw new IllegalArgumentException("车友分享目录过大");
		}
		JSONArray entries = new JSONArray();
		java.util.Set<String> keys = new java.util.LinkedHashSet<String>();
		for (int i = 0; i < source.length(); i++) {
			JSONObject item = source.getJSONObject(i);
			String key = item.optString("key", "");
			String name = item.optString("name", "").trim();
			String category = item.optString("category", "").trim();
			String contributor = item.optString("contributorNickname", "").trim();
			if (!"community".equals(item.optString("origin", ""))
					|| !keys.add(key) || contributor.length() > 80
					|| hasControlChars(contributor)) {
				throw new IllegalArgumentException("车友分享来源无效：" + key);
			}
			// Each reduced entry keeps only key, trimmed name, trimmed category and its array
			// index as order.
			entries.put(new JSONObject().put("key", key)
					.put("name", name).put("category", category).put("order", i));
		}
		JSONArray availableVersions = catalog.optJSONArray("availableVersions");
		if (availableVersions != null) {
			if (availableVersions.length() > maxVersions) {
				throw new IllegalArgumentException("车机版本资料过多，请联系管理员整理");
			}
			for (int i = 0; i < availableVersions.length(); i++) {
				String version = availableVersions.getString(i);
				if (version.length() > 80 || hasControlChars(version)) {
					throw new IllegalArgumentException("车机版本资料无效");
				}
			}
		}
		// 以完整目录的形式交给云端目录规则再校验一次。
		JSONObject sharedSource = new JSONObject(catalog.toString())
				.put("cloudOnlySchema", 1)
				.put("catalogAuthoritySchema", 1)
				.put("catalogComplete", true)
				.put("catalogEntries", entries);
		// The expanded copy adds the cloud-only markers and the reduced entries. The unmodified
		// input catalog is what gets returned.
		CloudCatalog.validateCatalog(sharedSource, vehicleId, minimumRevision);
		return catalog;
	}
}
