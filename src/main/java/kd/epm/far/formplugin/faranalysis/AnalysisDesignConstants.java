package kd.epm.far.formplugin.faranalysis;

/**
 * @description 分析设计配置常量集合
 */
public class AnalysisDesignConstants {
	//数据-数据类型
	public static final String KEY_DATATYPE = "dataType";

	//页面配置
	public static final String KEY_PAGECONFIG = "pageConfig";

	//查询配置
	public static final String KEY_QUERYCONFIG = "queryConfig";

	//一般数据国际化
	public static final String KEY_I18N = "i18n";

	//设置模式
	public static final String KEY_DESIGNMODE = "designMode";

	//数据
	public static final String KEY_DATA = "data";

	//变量字段 - 全局变量
	public static final String KEY_GBVARLIST = "gbVarList";

	//变量字段 - 本地变量
	public static final String KEY_LOCALVARLIST = "localVarList";

	//数据集字段 - 全局数据集
	public static final String KEY_GBDATASETLIST = "gbDatasetList";

	//数据集字段 - 本地数据集
	public static final String KEY_LOCALDATASETLIST = "localDatasetList";

	//表格 - 指标列表
	public static final String KEY_ITEMLIST = "itemList";

	//表格 - 表格ID
	public static final String CHAPTER_ID = "chapterId";

	//指定单元格
	public static final String KEY_ITEM = "item";

	//维度列表
	public static final String KEY_DIMLIST = "dimList";

	//模型维度列表
	public static final String KEY_BIZMODEL_FIELDLIST = "dimList";

	//模块 - 模块列表
	public static final String KEY_MODULELIST = "moduleList";

	//视觉主题项
	public static final String KEY_THEME = "theme";

	/**
	 * Key under which the primary key value is passed.
	 */
	public static final String KEY_PRIMARYKEY = "primaryKey";

	//指定时间
	public static final String KEY_TIME = "t";

	//是否是财务报表
	public static final String KEY_ISEMR = "isEmr";

	//是否刷新数据
	public static final String KEY_ISRESET = "isReset";

	//复制-卡片类别
	public static final String KEY_CARDTYPE = "cardType";

	//主题分析
	public static final String IS_THEMATIC_ANALYSIS = "isThematicAnalysis";

	//方案ID
	public static final String KEY_SCHEMEID = "schemeId";

	//业务模型字段
	public static final String KEY_BIZMODELID = "bizmodelId";

	//aync web上传地址
	public static final String KEY_AYNCFILEURL = "ayncFileUrl";

	//设计器对应表样的定义标题
	public static final String KEY_TEMP_NAME = "key_temp_name";

	//设计器对应表样的定义编码
	public static final String KEY_TEMP_NUMBER = "key_temp_number";

	//分析模板复制
	public static final String ANALYSIS_TEMPLATE_ID = "analysistemplateid";

	/**
	 * Callback events raised by the designer. EVENT_DS_GETSOURCEDATA, DATA_ITEM_AI_INSERT and
	 * DATA_ITEM_AI_COSMIC also exist in PropsDataType. A bare name therefore does not tell a
	 * request from a result, so compare the enum constant, not its text.
	 */
	public enum CallBackType {
		//保存到服务器
		EVENT_SAVE,
		//预览
		EVENT_PREVIEW,
		/**
		 * A second preview event, handled apart from EVENT_PREVIEW.
		 */
		EVENT_PREVIEW2,
		//智能搜索
		EVENT_DOSEARCH,
		//约束维度全选弹框点击保存回调 带出数据
		EVENT_DIMPARAM_PREVIEW,
		//约束维度全选
		EVENT_DIM_PARAM_F7,
		//调用弹框组件 主题分析初始化
		DATA_THEME_PAGE_REFRESH,
		//具体指标上右键下钻
		EVENT_GETITEMID,
		//指标刷新
		EVENT_ITEM_REFRESH,
		//插入目录
		EVENT_ITEM_INSERT,
		//目录上右键下钻
		EVENT_DRILL,
		//指标联动
		EVENT_ITEM_LINKAGE,
		//数据业务联查
		EVENT_DATA_JOINT_SEARCH,

		//弹出变量新增页面
		EVENT_VAR_ADD,
		//弹出变量删除页面
		EVENT_VAR_DELETE,
		//弹出变量编辑页面
		EVENT_VAR_EDIT,

		//弹出新增数据集页面
		EVENT_DS_ADD,
		//弹出删除删除数据集页面
		EVENT_DS_DELETE,
		//弹出修改数据集页面
		EVENT_DS_EDIT,
		//弹出数据集F7选择页面
		EVENT_DS_F7,
		//获取数据集来源值
		EVENT_DS_GETSOURCEDATA,
		//弹出数据集过滤条件
		EVENT_DS_FILTER,
		//弹出查看数据集详情小页面
		EVENT_DATASET_VIEW,
		//弹出数据集新增维度编辑公式
		EVENT_DATASET_FORMULA,
		//弹出维度选择页面
		EVENT_DIM_F7,
		//弹出模块编辑页面
		EVENT_MODULE_SAVE,
		//弹出添加模块图标
		EVENT_MODULE_ADDITEM,
		//修改模块图表类型
		EVENT_SELECTIMAGE,
		//弹出视觉主题页面
		EVENT_THEME_SAVE,
		//弹出个人看板样式选择
		EVENT_MYANALYSIS,
		//弹出主题分析样式选择
		EVENT_THEMATICANALYSIS,
		//个性化设置
		EVENT_INDIVIDUALIZED_SETTING,
		//复制维度
		EVENT_COPY,
		//指标保存之后的刷新
		EVENT_ITEM_REFRESHANDSAVE,
		//弹出地图映射
		EVENT_SAVE_MAP_MAPPING,
		//弹出数据点公式定义
		EVENT_DATAPOINT_FORMULA,
		//透视表保存内容
		EVENT_PIVOT_SAVE,
		//条件格式保存
		EVENT_PIVOT_STYLE_CONDI_SAVE,
		//条件格式删除
		EVENT_PIVOT_STYLE_CONDI_DELETE,
		//条件格式修改
		EVENT_PIVOT_STYLE_CONDI_MODIFY,
		//条件格式查询
		EVENT_PIVOT_STYLE_CONDI_QUERY_ALL,

		//目录刷新
		EVENT_ITEMS_REFRESH,

		//计算表达式
		EVENT_CALCULATE_EXPRESSION,

		//计算表达式校验
		EVENT_CALCULATE_EXPRESSION_CEHCK,

		//管理报表-超链接
		EVENT_MANAGE_HYPERLINK,
		//管理报表-获取维度
		EVENT_MANAGE_GETCOLUMN,

		//财务报表-动态参数查询
		EVENT_EMR_OPENPAGECONDITION,

		//财务报表-约束设置维度
		EVENT_EMR_DIM_F7,
		//AI 插入
		DATA_ITEM_AI_INSERT,
		//AI 目录插入
		DATA_ITEM_AI_COSMIC
	}

	/**
	 * Data types sent back to the designer. Several pair with a CallBackType by adding "_RESULT",
	 * for example EVENT_DIM_PARAM_F7 to EVENT_DIM_PARAM_F7_RESULT, and EVENT_EMR_DIM_F7 to
	 * EVENT_EMR_DIM_F7_RESULT. Renaming one side breaks that naming pair. Inserting a constant
	 * shifts the ordinal of every constant after it.
	 */
	public enum PropsDataType {
		//初始化表样
		DATA_HOME_INIT,
		//预览共享后初始化
		DATA_INIT,
		//财务报表浏览初始化数据
		EMR_DATA_INIT,
		//保存到服务器
		DATA_SAVE,
		//浏览
		DATA_PREVIEW,
		//浏览-预览
		DATA_PREVIEW_RESULT,
		//财务报表查询初始化数据
		EMR_DATA_PREVIEW_RESULT,

		//智能搜索返回
		DATA_THEME_PAGE_REFRESH_RESULT,
		//约束维度全选事件
		EVENT_DIM_PARAM_F7_RESULT,
		//关闭预览页面回调
		DATA_PREVIEW_CLOSE,
		//清空数据
		DATA_CLEAR,
		//目录项刷新结果页面
		DATA_ITEM_REFRESH_RESULT,
		//数据集数据源刷新-返回
		EVENT_DS_GETSOURCEDATA,
		// AI 插入
		DATA_ITEM_AI_INSERT,
		// AI 目录插入
		DATA_ITEM_AI_COSMIC,

		//个性化设置回调
		EVENT_INDIVIDUALIZED_SETTING_RWSULT,
		//获取目录ID-右键下钻
		DATA_GETITEMID_RESULT,
		//变量更新
		DATA_VAR_REFRESH,
		//数据集更新
		DATA_DS_REFRESH,
		//数据集数据过滤结果
		DATA_DS_F7_RESULT,
		//数据集数据过滤
		DATA_DS_FILTER_RESULT,
		//数据集数据集编辑公式确定
		DATA_DATASET_FORMULA_RESULT,
		//数据集返回维度编码
		DATA_DIM_F7_RESULT,
		//模块更新
		DATA_MODULE_REFRESH,
		//模块底部添加更多结果
		DATA_MODULE_ADDITEM_RESULT,
		//主题、模块选择图片
		DATA_SELECTIMAGE_RESULT,
		//模块全屏
		DATA_FULLSCREEN,
		//加载视觉主题
		DATA_THEME_INIT,

		//加载透视表
		PIVOT_PAGE_INIT,
		//加载透视表数据
		DATA_PIVOT_INIT,
		//保存多维分析方案
		DATA_PIVOTSCHEME_SAVE,
		//修改多维分析方案 保存
		DATA_PIVOTSCHEME_CHANGE,
		//多维分析方案树双击
		PIVOT_TREECLICK_SCHEME,
		//透视表换数据集、添加维度
		PIVOT_CHANGE_DATASET,
		//更新数据值
		PIVOT_UPDATE,
		//透视表视图刷新
		DATA_PIVOTVIEW_REFRESH,
		//重置视图
		DATA_PIVOTVIEW_CLEAR,
		//还原方案
		PIVOTSCHEMECE_RESET,
		//导出表格
		EXPORT_PIVOT_TABLE,

		//保存设计主题
		DATA_THEME_SAVE,
		//错误信息
		DATA_ERROR,
		//复制设计
		DATA_COPY_RESULT,
		//撤销
		DATA_UNDO,
		//重做
		DATA_REDO,
		/**
		 * General refresh. It is separate from DATA_ITEM_REFRESH_RESULT and
		 * DATA_PIVOTVIEW_REFRESH.
		 */
		DATA_REFRESH,
		//保存地图映射
		DATA_SAVE_MAP_MAPPING,
		//更新公式
		DATA_POINT_FORMULA_RESULT,
		//联查事件回调
		DATA_JOINT_SEARCH_CALLBACK,
		//查询一个条件格式
		DATA_PIVOT_STYLE_CONDI_QUERY_ONE,
		//查询所有的条件格式
		DATA_PIVOT_STYLE_CONDI_QUERY_ALL,
		//删除条件格式
		DATA_PIVOT_STYLE_CONDI_DELETE,
		//修改条件格式
		DATA_PIVOT_STYLE_CONDI_MODIFY,

		//计算表达式结果
		DATA_CALCULATE_EXPRESSION,
		//校验结果
		DATA_CALCULATE_EXPRESSION_CHECK,

		//管报预览
		DATA_MANAGE_PREVIEW,
		//管报单元格数据回调
		DATA_MANAGE_GETCOLUMN,
		//财务报表动态参数
		EVENT_EMR_OPENPAGECONDITION_RESULT,
		//选择维度
		EVENT_EMR_DIM_F7_RESULT
	}
}
