/*
 * Tests that the rule JSON from ParseEmail01003002.getRecerJson parses, names its two matches,
 * returns the same String instance on repeated calls, has regexes that all compile, and reads the
 * expected fields from sample text. The helper nodes flattens the JSON tree into a list of
 * objects, and read builds one regex from a node chain and maps each key to its capture group.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ParseEmail01003002Test {

	@Test
	public void ruleNamesTheBillEmailsAndIsCached() {
		String text = ParseEmail01003002.getRecerJson();
		JSONObject rule = new JSONObject(text);
		assertEquals("01003002", rule.getString("id"));
		assertTrue(rule.getJSONArray("owners").toList().contains("e-statement@creditcard.abchina.com"));
		JSONArray matchs = rule.getJSONArray("matchs");
		assertEquals(2, matchs.length());
		assertEquals("30161853", matchs.getJSONObject(0).getString("id"));
		assertEquals("39151920", matchs.getJSONObject(1).getString("id"));
		// The bank name lives in types under the rule's own prefix plus "bankname", so the test
		// follows whatever prefix the rule declares.
		String bankname = rule.getJSONObject("types").getString(rule.getString("prefix") + "bankname");
		assertTrue(rule.getString("sceneName").contains(bankname));
		// assertSame checks for the identical instance, not merely equal text, so a fresh string
		// built on each call fails here.
		assertSame(text, ParseEmail01003002.getRecerJson());
	}

	@Test
	public void everyRegexCompilesAndEveryLastNodeRepeatsItsLastRecNode() {
		JSONObject rule = new JSONObject(ParseEmail01003002.getRecerJson());
		assertEquals(rule.getString("inKeywordString"), rule.getString("inKeywordPattern"));
		int regexes = 0;
		for (JSONObject node : nodes(rule)) {
			if (node.has("regex")) {
				Pattern.compile(node.getString("regex"));
				regexes++;
			}
			if (node.has("recNodes")) {
				JSONArray recNodes = node.getJSONArray("recNodes");
				// similar compares content, so lastNode must equal the final recNode's fields; a
				// node with recNodes but no lastNode makes getJSONObject throw.
				assertTrue(node.getJSONObject("lastNode").similar(recNodes.getJSONObject(recNodes.length() - 1)));
			}
		}
		// Keeps the loop from passing when the tree holds no regex at all.
		assertTrue(regexes > 0);
	}

	@Test
	public void regexesReadTheFieldsTheCommentsDescribe() {
		JSONArray matchs = new JSONObject(ParseEmail01003002.getRecerJson()).getJSONArray("matchs");
		assertEquals("张三", read(matchs.getJSONObject(0), "owner", "尊敬的张三先生").get("owner"));
		// read returns every keyed group of the chain, so one call yields both the start and the
		// end of the period.
		Map<String, String> period = read(matchs.getJSONObject(1), "time_bill_start", "2026/11/05至2026/12/04");
		assertEquals("2026/11/05", period.get("time_bill_start"));
		assertEquals("2026/12/04", period.get("time_bill_end"));
		assertEquals("金穗信用卡", read(matchs.getJSONObject(1), "cardname", "感谢您一直以来对金穗信用卡的支持").get("cardname"));
	}

	/** Every object in the tree below and including {@code root}. */
	private static List<JSONObject> nodes(Object root) {
		List<JSONObject> found = new ArrayList<>();
		if (root instanceof JSONObject) {
			JSONObject object = (JSONObject) root;
			found.add(object);
			// Pre-order: the object comes before its descendants, and scalar values add nothing.
			for (String key : object.keySet()) {
				found.addAll(nodes(object.get(key)));
			}
		} else if (root instanceof JSONArray) {
			for (Object element : (JSONArray) root) {
				found.addAll(nodes(element));
			}
		}
		return found;
	}

	/**
	 * Finds in {@code match} the node whose regex chain reads {@code key}, joins the node's regex and
	 * its regexNodes' regexes in order, and returns what each keyed part captures from {@code text}.
	 */
	private static Map<String, String> read(JSONObject match, String key, String text) {
		for (JSONObject node : nodes(match)) {
			if (!node.has("regexNodes")) {
				continue;
			}
			List<JSONObject> chain = new ArrayList<>();
			chain.add(node);
			for (Object regexNode : node.getJSONArray("regexNodes")) {
				chain.add((JSONObject) regexNode);
			}
			if (chain.stream().noneMatch(part -> key.equals(part.optString("key")))) {
				continue;
			}
			StringBuilder regex = new StringBuilder();
			Map<String, Integer> groups = new LinkedHashMap<>();
			for (JSONObject part : chain) {
				if (part.has("key")) {
					// A key's group number is the count of groups in the regex joined so far, plus
					// one; if the earlier parts hold one group, this part's first group is 2. The
					// joined prefix must compile on its own.
					groups.put(part.getString("key"), Pattern.compile(regex.toString()).matcher("").groupCount() + 1);
				}
				regex.append(part.getString("regex"));
			}
			Matcher matcher = Pattern.compile(regex.toString()).matcher(text);
			assertTrue(regex.toString(), matcher.find());
			Map<String, String> read = new LinkedHashMap<>();
			// A keyed group that took no part in the match maps to null.
			groups.forEach((name, group) -> read.put(name, matcher.group(group)));
			return read;
		}
		throw new AssertionError("no regex chain reads " + key);
	}
}
