/*
 * Every method wraps its result through answer into a map of status, data and message, and each
 * repository row keeps its file list as JSON, the total chunk count taken at creation and an
 * indexed count. queryRepoInfo reports the state before advancing it, so a repository of 25 chunks
 * answers A with 0, then B with 40, B with 80, and C with 100 on later queries. search reads each
 * repository's files again in stored order and matches only the first indexed lines.
 */
package kd.bos.host.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Store;

/**
 * AI service stand-in: the knowledge repositories of the AI app (GaiRagService), kept in the store
 * (gai_repo_info). A repository indexes its files' lines, one chunk a line, in the background: the
 * stand-in indexes CHUNKS_PER_QUERY more chunks after each status query, so the status and progress
 * answered come from the repository's files and how far it got: A created, nothing indexed yet;
 * B indexing; C every chunk indexed; D a file is missing or holds no chunk.
 */
public class GaiRagService {
    /** The embedding index the service offers. */
    private static final String INDEX_METHOD = "BAIDU_EMBEDDING_BGE_LARGE_ZH";
    private static final int CHUNKS_PER_QUERY = 10;

    public static Map<String, Object> queryIndexMethod() {
        Map<String, Object> index = new HashMap<>();
        index.put("number", INDEX_METHOD);
        return answer(true, Collections.singletonList(index), null);
    }

    public static Map<String, Object> createRepo(String paramsJson) {
        JSONObject params = JSON.parseObject(paramsJson);
        if (!INDEX_METHOD.equals(params.getString("indexMethod"))) {
            return answer(false, null, "unknown index method " + params.getString("indexMethod"));
        }
        JSONArray files = params.getJSONArray("fileInfos") == null ? new JSONArray() : params.getJSONArray("fileInfos");
        int chunks = 0;
        for (int i = 0; i < files.size(); i++) {
            List<String> lines = chunks(files.getJSONObject(i).getString("filePath"));
            if (lines == null) {
                return answer(false, null, "no file " + files.getJSONObject(i).getString("filePath"));
            }
            chunks += lines.size();
        }
        DynamicObject repo = Store.newObject("gai_repo_info");
        repo.set("name", params.getString("name"));
        repo.set("description", params.getString("desc"));
        repo.set("indexmethod", INDEX_METHOD);
        repo.set("files", files.toJSONString());
        repo.set("chunks", chunks);
        repo.set("indexed", 0);
        Store.save(repo);
        return answer(true, repo.getPkValue(), null);
    }

    public static Map<String, Object> queryRepoInfo(Long repoId) {
        DynamicObject repo = Store.loadSingle("gai_repo_info", repoId);
        if (repo == null) {
            return answer(false, null, "no repository " + repoId);
        }
        int chunks = repo.getInt("chunks");
        int indexed = repo.getInt("indexed");
        boolean filesThere = JSON.parseArray(repo.getString("files")).stream()
                .allMatch(f -> chunks(((JSONObject) f).getString("filePath")) != null);
        Map<String, Object> data = new HashMap<>();
        data.put("status", !filesThere || chunks == 0 ? "D" : indexed == 0 ? "A" : indexed < chunks ? "B" : "C");
        data.put("process", chunks == 0 ? 0 : indexed * 100 / chunks);
        if (filesThere && indexed < chunks) {
            repo.set("indexed", Math.min(chunks, indexed + CHUNKS_PER_QUERY));
            Store.save(repo);
        }
        return answer(true, data, null);
    }

    /** The indexed chunks of the repositories (repoIds) sharing a word with the input, at most topK of them. */
    public static Map<String, Object> search(String paramsJson) {
        JSONObject params = JSON.parseObject(paramsJson);
        List<String> words = Arrays.asList(params.getString("input").toLowerCase().split("[\\s\\p{Punct}]+"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object repoId : params.getJSONArray("repoIds")) {
            DynamicObject repo = Store.loadSingle("gai_repo_info", repoId);
            if (repo == null) {
                return answer(false, null, "no repository " + repoId);
            }
            List<String> lines = new ArrayList<>();
            JSON.parseArray(repo.getString("files")).forEach(f -> lines.addAll(Optional.ofNullable(
                    chunks(((JSONObject) f).getString("filePath"))).orElse(Collections.emptyList())));
            for (String line : lines.subList(0, Math.min(lines.size(), repo.getInt("indexed")))) {
                if (hits.size() < params.getIntValue("topK")
                        && Arrays.stream(line.toLowerCase().split("[\\s\\p{Punct}]+")).anyMatch(words::contains)) {
                    Map<String, Object> hit = new HashMap<>();
                    hit.put("repoId", repoId);
                    hit.put("content", line);
                    hits.add(hit);
                }
            }
        }
        return answer(true, hits, null);
    }

    public static Map<String, Object> deleteRepoById(Long repoId) {
        return answer(Store.delete("gai_repo_info", repoId), null, null);
    }

    /** The non-empty lines of a stored file; null when the file is not there. */
    private static List<String> chunks(String url) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        if (url == null || !service.exists(url)) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(service.getInputStream(url), Charset.defaultCharset()))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return lines;
    }

    private static Map<String, Object> answer(boolean status, Object data, String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", status);
        answer.put("data", data);
        answer.put("message", message);
        return answer;
    }
}
