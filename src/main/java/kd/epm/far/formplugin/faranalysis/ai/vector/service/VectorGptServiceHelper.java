/*
 * Stores the link between a model and its vector repository in the fidm_vector_model entity, and
 * reads repository, index and file state from the remote RAG service through VectorMsService. The
 * remote replies are maps with a boolean "status" flag and a "data" payload. The helpers unwrap
 * that payload and throw KDBizException when the map is empty, the flag is false or the data is
 * missing. The status, process and status-plus-process readers all share getData, which first
 * checks locally that the repository exists.
 */
package kd.epm.far.formplugin.faranalysis.ai.vector.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.formplugin.faranalysis.ai.vector.dto.VectorModelDto;

import org.jetbrains.annotations.Nullable;

public class VectorGptServiceHelper {

	private static final String EMPTY = "";

	/**
	 * Builds a new record on each call rather than updating one. The URL list is stored as a JSON
	 * string, and the creator and date come from the current request user and server time.
	 */
	public static void saveVectorModel(VectorModelDto vectorModelDto) {
		Date now = TimeServiceHelper.now();
		long userId = RequestContext.get().getCurrUserId();
		DynamicObject vc = BusinessDataServiceHelper.newDynamicObject("fidm_vector_model");
		vc.set("modelid", vectorModelDto.getModelId());
		vc.set("modeltype", vectorModelDto.getModelType());
		vc.set("vectorid", vectorModelDto.getVectorId());
		vc.set("fileurl", JSONObject.toJSONString(vectorModelDto.getFileUrl()));
		vc.set("creater", userId);
		vc.set("createdate", now);
		SaveServiceHelper.save(new DynamicObject[]{ vc });
	}

	/**
	 * Looks up by modelid and returns null when no record matches. fileurl is parsed back from the
	 * JSON string list written by saveVectorModel, and an empty column yields an empty list
	 * instead of failing the parse.
	 */
	public static VectorModelDto getVcModelDtoByModelId(Long modelId){
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("fidm_vector_model",new QFilter[]
				{new QFilter("modelid","=", modelId) });
		VectorModelDto dto = null;
		if (dy != null) {
			dto = new VectorModelDto();
			dto.setId(dy.getLong("id"));
			dto.setModelId(dy.getLong("modelid"));
			dto.setVectorId(dy.getLong("vectorid"));
			dto.setModelType(dy.getString("modeltype"));
			dto.setFileUrl(StringUtils.isEmpty(dy.getString("fileurl")) ? new ArrayList<>(12) :
					JSONObject.parseObject(dy.getString("fileurl"), new TypeReference<List<String>>() {
					}));
		}
		return dto;
	}

	public static String getAvailableIndex(){
		String vectorIndex = null;
		Map<String, Object> indexInfo = VectorMsService.queryIndexMethod();
		if(indexInfo != null && !indexInfo.isEmpty()) {
			Object status = indexInfo.get("status");
			Object data = indexInfo.get("data");
			if(status != null && (boolean)status && data != null){
				// The payload is serialized and reparsed, so any list type the service returns
				// becomes a JSONArray.
				JSONArray array = JSONObject.parseArray(JSONObject.toJSONString(data));
				if(array == null || array.isEmpty()){
					throw new KDBizException("AvailableIndex is null");
				}else{
					//优先使用BAIDU_EMBEDDING_BGE_LARGE_ZH索引，否则取第一个
					boolean bge_large_zh = JSON.toJSONString(indexInfo).contains("BAIDU_EMBEDDING_BGE_LARGE_ZH");
					// The check is a substring match over the whole serialized reply, so the name
					// appearing in any field counts. Only when it is absent does the first entry's
					// "number" get used.
					if(bge_large_zh){
						vectorIndex = "BAIDU_EMBEDDING_BGE_LARGE_ZH";
					}else{
						vectorIndex = array.getJSONObject(0).getString("number");
					}
					return vectorIndex;
				}
			}else{
				throw new KDBizException("AvailableIndex is null");
			}
		}else{
			throw new KDBizException("AvailableIndex is null");
		}
	}

	/**
	 * A missing status becomes "D". getRepoStatusString maps every code other than A, B and C to
	 * the failure text, so a missing status displays as failed.
	 */
	public static String getVcStatus(Long repoId){
		Map<String, Object> data = getData(repoId);
		return data.get("status") == null ? "D" : data.get("status").toString();
	}

	/**
	 * Returns the whole unwrapped data map, so callers can read "status" and "process" from one
	 * remote call instead of two.
	 */
	public static Map<String, Object> getVcStatusAndProcess(Long repoId){
		Map<String, Object> data = getData(repoId);
		return data;
	}

	@Nullable
	private static Map<String, Object> getData(Long repoId) {
		boolean gaiRepoInfo = QueryServiceHelper.exists("gai_repo_info",repoId);
		if(!gaiRepoInfo){
			throw new KDBizException(ResManager.loadKDString("向量化模型不存在或已被删除。", "VectorGptServiceHelper_1", "epm-far-formplugin", new Object[0]));
		}
		Map<String, Object> repoInfo = VectorMsService.queryRepoInfo(repoId);
		if(repoInfo != null && !repoInfo.isEmpty()) {
			Object status = repoInfo.get("status");
			Object dataObj = repoInfo.get("data");
			if (status != null && (boolean) status && dataObj != null) {
				Map<String, Object> data = (Map<String, Object>) dataObj;
				return data;
			}
		}
		throw new KDBizException(ResManager.loadKDString("向量库异常，请稍后再试。", "VectorGptServiceHelper_2", "epm-far-formplugin", new Object[0]));
	}

	public static Float getVcProcess(Long repoId){
		Map<String, Object> data = getData(repoId);
		// Missing progress yields 0. Otherwise the value's text is parsed, so "45.5" gives 45.5f,
		// and non-numeric text throws NumberFormatException.
		return data.get("process") == null ? 0 : Float.parseFloat(data.get("process").toString());
	}

	/**
	 * Translates the single-letter repository status codes into localized messages, for example
	 * "C" into the available text.
	 */
	public static String getRepoStatusString(String status){
		if("A".equals(status)){
			return ResManager.loadKDString("创建成功，正在处理。", "VectorGptServiceHelper_3", "epm-far-formplugin", new Object[0]);
		}else if("B".equals(status)){
			return ResManager.loadKDString("正在运行中。", "VectorGptServiceHelper_4", "epm-far-formplugin", new Object[0]);
		}else if("C".equals(status)){
			return ResManager.loadKDString("当前可用。", "VectorGptServiceHelper_5", "epm-far-formplugin", new Object[0]);
		}else{
			return ResManager.loadKDString("处理失败。", "VectorGptServiceHelper_6", "epm-far-formplugin", new Object[0]);
		}
	}

	/**
	 * Unlike getData, this checks only for a non-empty reply and non-null data, not the status
	 * flag. It returns the fileStatus of the first file in the reply's order, so with several
	 * files the others are ignored.
	 */
	public static String getAllFileStatus(Long repoId){
		Map<String, Object> filesInfo = VectorMsService.queryRepoFilesInfo(repoId);
		if (filesInfo != null && !filesInfo.isEmpty()){
			Object data = filesInfo.get("data");
			if(data == null){
				throw new KDBizException("The vector_file is empty");
			}
			JSONArray array = JSONObject.parseArray(JSONObject.toJSONString(data));
			if(array.isEmpty()){
				throw new KDBizException("The vector_file is empty");
			}
			JSONObject file = array.getJSONObject(0);
			return file.getString("fileStatus");
		}else{
			throw new KDBizException("The vector_request is exception");
		}
	}


}
