/*
 * Serves two roles through the same five Object fields, and each role casts them differently. As a
 * dialog callback, onUserResult reads them as the activity, a share button, a one-element
 * selection array, an account view and a status text, then binds the returned user or shows a
 * not-found message. As a chapter source, fetchChapter reads them as a search panel, a chapter
 * list, a source string, a book item and a local store. It requests one chapter, checks that the
 * reply matches it, and returns JSON holding the normalized text and its slices.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChapterLoader implements MainActivity.DialogStuff, ChapterPrefetcher.ChapterSource {
	public final Object api; public final Object chapters;
	public final Object client; public final Serializable source; public final Object book;
	public ChapterLoader(Object api, Object chapters, Serializable source, Object book, Object client) {
		this.api = api;
		this.chapters = chapters;
		this.source = source;
		this.book = book;
		this.client = client;
	}
	@Override public final void onUserResult(JSONObject info) {
		MainActivity act = (MainActivity) api; Button share = (Button) chapters;
		int[] selected = (int[]) source; View accountView = (View) book;
		TextView status = (TextView) client;
		// Sharing stays enabled only while selected[0] is zero or more, whatever the lookup
		// returns.
		share.setEnabled(selected[0] >= 0);
		JSONObject user = info.optJSONObject("user");
		if (user != null) act.bindUserInfo(user, accountView);
		else TextSetter.setTextIfChanged(status, "该用户不存在，请重新加载历史。");
	}
	@Override public final JSONObject fetchChapter(int index, MainActivity.ReaderHost client) throws IOException, JSONException {
		NovelSearchPanel panel = (NovelSearchPanel) api;
		@SuppressWarnings("unchecked")
		List<NovelSearchPanel.NovelItem> mutableItems = (List<NovelSearchPanel.NovelItem>) chapters;
		String source = (String) this.source;
		NovelSearchPanel.NovelItem book = (NovelSearchPanel.NovelItem) this.book;
		LocalNovelStore value = (LocalNovelStore) this.client;
		NovelSearchPanel.NovelItem chapter = mutableItems.get(index);
		if (!chapter.available) throw new IllegalArgumentException("该章节需要番茄站点授权，暂时不能预加载或朗读。");
		StringBuilder url = ai.onnxruntime.b_2.h("/api/novels/chapter?source=", source, "&book=")
				.append(NovelSearchPanel.encodeUrlParam(book.id)).append("&chapter=");
		JSONObject response = panel.requestApi(url.append(NovelSearchPanel.encodeUrlParam(chapter.id)).toString(), client, value);
		if (!response.optBoolean("ok")) {
		throw new IOException(response.optString("message", "读取失败，请重试。"));
	}
		// The reply must echo the requested book and chapter ids, so content returned for another
		// chapter is refused instead of shown.
		if (!book.id.equals(response.optString("book")) || !chapter.id.equals(response.optString("chapter"))) {
		throw new IllegalArgumentException("章节身份不匹配，请重试");
	}
		String text = response.getString("text");
		// The 256000-character limit applies to the raw text, before any trimming.
		if (text.length() > 256000) throw new IllegalArgumentException("章节正文过大，未加载不完整内容。请稍后重试。");
		StringBuilder normalized = new StringBuilder();
		// Carriage returns are dropped and runs of newlines split paragraphs. Each paragraph is
		// trimmed, blank ones are skipped, and the rest are joined by one blank line, so "a\r\n\n
		// b " becomes "a\n\nb".
		for (String paragraph : text.replace("\r", "").split("\n+")) {
		String trimmed = paragraph.trim();
		if (trimmed.isEmpty()) continue;
		if (normalized.length() > 0) normalized.append("\n\n");
		normalized.append(trimmed);
	}
		String displayText = normalized.toString();
		if (displayText.isEmpty()) throw new IOException("没有取得章节正文");
		JSONObject data = new JSONObject()
		.put("ok", true).put("book", book.id).put("chapter", chapter.id)
		.put("_normalized", displayText);
		ArrayList<String> slices = new ArrayList<>();
		int start;
		// 每段切成不超过 800 字符的片，不拆开代理对
		for (String paragraph : displayText.split("\n\n")) {
			for (start = 0; start < paragraph.length();) {
				int end = Math.min(paragraph.length(), start + 800);
				// Example: a 900-char paragraph gives slices 0–800 and 800–900, but if char 800 is
				// a low surrogate the cut moves back, giving 0–799 and 799–900.
				if (end < paragraph.length() && Character.isLowSurrogate(paragraph.charAt(end))) end--;
				slices.add(paragraph.substring(start, end)); start = end;
			}
		}
		data.put("_paragraphs", slices.toArray(new String[0]));
		return data;
	}
}
