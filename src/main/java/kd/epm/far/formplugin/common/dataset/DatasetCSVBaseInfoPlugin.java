/*
 * Drives a form page where a CSV file becomes a stored dataset: the user uploads a file in a
 * modal, and the returned file URL is kept in the page cache. The bill list's column and
 * data-provider listeners then build list columns and rows from that file, or from cached
 * card-info JSON, while an entry grid shows one card per column with a text or number icon that
 * can be renamed and reordered. Saving writes one far_csv_baseinfo record and one far_csv_entity
 * record per data row in a transaction; append mode merges stored rows with the new file, dropping
 * exact duplicates. Page-cache keys (file URL, card list, numeric names, append flag, row count,
 * save state) carry state between these events, so callbacks must fill them before the list
 * refreshes.
 */
package kd.epm.far.formplugin.common.dataset;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.calculate.dto.CSVCardInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * 数据集-CSV
 */
public class DatasetCSVBaseInfoPlugin extends AbstractBaseDMFormPlugin
{
    /**
     * Instance logger; each catch block in this class logs through it before rethrowing the
     * failure as a KDBizException carrying the original message.
     */
    WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(DatasetCSVBaseInfoPlugin.class);
    /**
     * 动态表的字段
     */
    private static final String TEXTFIELD = "textfield";
    /**
     * 文件URL
     */
    private static final String ATTACHMENTURL = "attachmenturl";
    /**
     * 单据列表
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * 普通对象
     */
    private static final String PLAINOBJECT = "PlainObject";
    /**
     * CSV回调
     */
    private static final String CSVUPLOADCALLBACK = "csvuploadcallback";
    /**
     * Action id of the append upload dialog; closedCallBack tells it apart from the plain upload
     * callback so only this path sets the append flag.
     */
    private static final String CSVAPPENDCALLBACK = "csvappendcallback";
    /**
     * 字符串图片
     */
    private static final String TEXTIMAGE = "textimage";
    /**
     * 数字图片
     */
    private static final String NUMIMAGE = "numimage";
    /**
     * 字段名称
     */
    private static final String COLUMNNAME = "columnname";
    /**
     * 卡片修改
     */
    private static final String CARD_MODIFY = "card_modify";
    /**
     * 列序号
     */
    private static final String COLUMNSEQUENCE = "columnsequence";
    /**
     * 卡片行分组
     */
    private static final String CARDENTRYROWAP = "cardentryrowap";
    /**
     * 真实名称
     */
    private static final String NAMEINFO = "nameinfo";
    /**
     * 卡片修改关闭回调
     */
    private static final String CARDMODIFYCLOSECALLBACK = "cardmodifyclosecallback";
    /**
     * 数据集编码规则
     */
    private static final Pattern DATASET_NUMBER_REGEX = Pattern.compile("^[a-zA-Z0-9_]+$");
    /**
     * 数据总数缓存
     */
    private static final String COUNTCACHE = "countcache";
    /**
     * 卡片基本信息集合缓存
     */
    private static final String CARDINFOLISTCACHE = "cardinfolistcache";
    /**
     * 数字字段缓存
     */
    private static final String NUMFIELDCACHE = "numfieldcache";
    /**
     * Page-cache key whose value is set to CSVAPPEND by the append callback and removed by the
     * upload callback; while it holds that value the data provider and save merge stored rows with
     * the new file instead of replacing them.
     */
    private static final String CSVAPPENDCACHE = "csvappendcache";
    /**
     * 文件名缓存
     */
    private static final String FILENAMECACHE = "filenamecache";
    /**
     * 特殊符号
     */
    private static final String SPECIALSYMBOLS = "§";
    /**
     * 卡片上移
     */
    private static final String CARD_UP = "card_up";
    /**
     * 卡片下移
     */
    private static final String CARD_DOWN = "card_down";
    /**
     * 成功
     */
    private static final String SUCCESS = "success";
    /**
     * 保存
     */
    private static final String SAVE = "save";
    /**
     * 下载
     */
    private static final String DOWNLOAD = "download";
    /**
     * 追加
     */
    private static final String APPEND = "append";
    /**
     * 覆盖
     */
    private static final String COVER = "cover";
    /**
     * 权限类
     */
    private static final String PERMCLASS = "permclass";
    /**
     * 文件路径
     */
    private static final String FILEPATH = "filepath";
    /**
     * csv追加
     */
    private static final String CSVAPPEND = "csvappend";
    /**
     * 序号
     */
    private static final String SEQUENCE = "sequence";
    /**
     * csv信息
     */
    private static final String CSVINFO = "csvinfo";
    /**
     * 上传文件
     */
    private static final String UPLOADFILE = "uploadfile";
    /**
     * 描述
     */
    private static final String DESCRIPTION = "description";
    /**
     * csv信息标识
     */
    private static final String CSVINFOID = "csvinfoid";

    /**
     * Wires the toolbar, the three card buttons, the permission-class picker filter and the search
     * box; runs before any data is shown.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        this.addClickListeners(CARD_MODIFY, CARD_UP, CARD_DOWN);

        //初始化权限类
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodel");
        // The CM application filters permission classes by the "model" entity, every other
        // application by "fidmmodel"; the model id comes from the dmmodel custom parameter.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERMCLASS), LongUtil.toLong(modelId),
                ApplicationTypeEnum.CM == this.getAppType() ? "model" : "fidmmodel", this.getView().getFormShowParameter().getAppId());

        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener()
        {
            @Override
            public void search(SearchEnterEvent event)
            {
                // Text is lower-cased with the English locale and trimmed, so input of only spaces
                // reaches searchMember as "" and restores the full card list.
                searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            }
        });
    }

    @Override
    public void initialize()
    {
        super.initialize();
        // Registering these as method references makes the bill list call back into this plugin
        // for its columns, its row source and its filter.
        BillList billList = this.getView().getControl(BILLLISTAP);
        // 添加列监听器
        billList.addCreateListColumnsListener(this::createListColumns);
        // 添加数据提供者监听器
        billList.addCreateListDataProviderListener(this::createListDataProvider);
        billList.addSetFilterListener(this::setFilter);
    }

    /**
     * Rebuilds the card entry from CARDINFOLISTCACHE for a search term; null input is ignored and
     * the cache itself is never changed here, so clearing the search restores every card.
     */
    private void searchMember(String text)
    {
        if (Objects.isNull(text))
        {
            return;
        }
        String cardInfoListCache = this.getPageCache().get(CARDINFOLISTCACHE);
        // Empty text recreates one row per cached card and places each card at its original
        // cardIndex rather than in list order.
        if ("".equals(text))
        {
            List<CSVCardInfo> cardList = getCardInfoList(cardInfoListCache);
            getModel().deleteEntryData("entryentity");
            getModel().batchCreateNewEntryRow("entryentity", cardList.size());
            //设置行分组可见
            this.getView().setVisible(Boolean.TRUE, new String[]{CARDENTRYROWAP});
            this.setCardEntryWhenEmpty(cardList);
        }
        else
        {
            // Rows are deleted before any match is known; with no cached card list nothing is
            // rebuilt, leaving the grid empty.
            getModel().deleteEntryData("entryentity");
            if (Objects.nonNull(cardInfoListCache))
            {
                setCarInfoListWithContent(cardInfoListCache, text);
            }
        }
    }

    /**
     * 按内容搜索
     *
     * @param cardInfoListCache
     * @param text
     */
    private void setCarInfoListWithContent(String cardInfoListCache, String text)
    {

        // Filters cached cards by show name and lays the matches out from row 0 upward.
        List<CSVCardInfo> cardList = getCardInfoList(cardInfoListCache);

        // Case-insensitive substring match on the shown name only; for example "amt" matches
        // "Total_AMT" but not a card whose true name alone contains it.
        List<CSVCardInfo> filterCardList = cardList.stream().filter(card -> card.getCardShowName().toLowerCase(Locale.ENGLISH).indexOf(text.toLowerCase(Locale.ENGLISH)) != -1)
                .collect(Collectors.toList());

        // With no match the whole card group is hidden instead of showing an empty grid.
        if (filterCardList.size() == 0)
        {
            this.getView().setVisible(Boolean.FALSE, new String[]{CARDENTRYROWAP});
        }
        else
        {
            // Only as many rows as matches are created, so setCardEntry must fill rows 0 to n-1 in
            // list order.
            getModel().batchCreateNewEntryRow("entryentity", filterCardList.size());
            //设置行分组可见
            this.getView().setVisible(Boolean.TRUE, new String[]{CARDENTRYROWAP});
            this.setCardEntry(filterCardList);
        }
    }

    /**
     * Parses the cached JSON into CSVCardInfo objects, ignoring unknown properties so extra fields
     * in the JSON do not break parsing; any parse error is logged and rethrown as a
     * KDBizException.
     */
    private List<CSVCardInfo> getCardInfoList(String cardInfoListCache)
    {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<CSVCardInfo> cardList = Lists.newArrayListWithExpectedSize(10);
        try
        {
            cardList = objectMapper.readValue(cardInfoListCache, objectMapper.getTypeFactory().constructCollectionType(List.class, CSVCardInfo.class));
        }
        catch (Exception exception)
        {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
        return cardList;
    }

    /**
     * Fills consecutive rows starting at 0; card type 2 shows the text icon and any other type
     * shows the number icon, and each row receives sequence (as text), show name and true name.
     */
    private void setCardEntry(List<CSVCardInfo> cardList)
    {
        int i = 0;
        for (CSVCardInfo cardInfo : cardList)
        {
            CardEntry cardEntry = this.getView().getControl("entryentity");
            //展示列的名称
            String cardShowNuame = cardInfo.getCardShowName();
            Integer cardTypeCache = cardInfo.getCardType();
            //从缓存中判断字段类型
            if (2 == cardTypeCache.intValue())
            {
                //字段为字符
                cardEntry.setChildVisible(true, i, new String[]{TEXTIMAGE});
                cardEntry.setChildVisible(false, i, new String[]{NUMIMAGE});
            }
            else
            {
                //字段为数字
                cardEntry.setChildVisible(false, i, new String[]{TEXTIMAGE});
                cardEntry.setChildVisible(true, i, new String[]{NUMIMAGE});
            }
            Integer sequence = cardInfo.getCardSequence();
            String cardTrueName = cardInfo.getCardTureName();
            getModel().setValue(COLUMNSEQUENCE, String.valueOf(sequence), i);
            getModel().setValue(COLUMNNAME, cardShowNuame, i);
            getModel().setValue(NAMEINFO, cardTrueName, i);
            i++;
        }
    }

    /**
     * 搜索内容为空时按原有位置设置卡片
     *
     * @param cardList
     */
    private void setCardEntryWhenEmpty(List<CSVCardInfo> cardList)
    {

        // Same filling as setCardEntry but each card goes to the row given by its cardIndex; the
        // caller creates cardList.size() rows first, so every cardIndex must be below that count.
        for (CSVCardInfo cardInfo : cardList)
        {
            CardEntry cardEntry = this.getView().getControl("entryentity");
            // cardIndex is the column's position in the uploaded file (0-based) and is not changed
            // by moving cards, so this layout follows file order while the sequence shown may
            // differ.
            int index = cardInfo.getCardIndex();
            //展示列的名称
            String cardShowNuame = cardInfo.getCardShowName();
            Integer cardTypeCache = cardInfo.getCardType();
            //从缓存中判断字段类型
            if (2 == cardTypeCache.intValue())
            {
                //字段为字符
                cardEntry.setChildVisible(true, index, new String[]{TEXTIMAGE});
                cardEntry.setChildVisible(false, index, new String[]{NUMIMAGE});
            }
            else
            {
                //字段为数字
                cardEntry.setChildVisible(false, index, new String[]{TEXTIMAGE});
                cardEntry.setChildVisible(true, index, new String[]{NUMIMAGE});
            }
            Integer sequence = cardInfo.getCardSequence();
            String cardTrueName = cardInfo.getCardTureName();
            getModel().setValue(COLUMNSEQUENCE, String.valueOf(sequence), index);
            getModel().setValue(COLUMNNAME, cardShowNuame, index);
            getModel().setValue(NAMEINFO, cardTrueName, index);
        }
    }

    /**
     * Sets up the form by status: in edit mode it loads the stored dataset fields, checks
     * read-only permission and hides upload; otherwise it hides cover, append and download until
     * the first save succeeds.
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        //判断是否为编辑状态
        if (OperationStatus.EDIT.equals(operationStatus))
        {
            // The application number derived from the business app id scopes the permission lookup
            // below.
            String appNum = ApplicationTypeEnum.getEnumByNumber(getBizAppId()).getAppnum();
            //获取当前模型
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodel");
            //获取当前CSV标识
            Long csvinfoId = (Long) this.getView().getFormShowParameter().getCustomParam(CSVINFOID);
            //查询当前用户只读的数据
            List<Long> onlyReadCatalogIds = PermissionHelper.getOnlyReadIds("far_csv_baseinfo", modelId, RequestContext.get().getUserId(),
                    appNum);

            // When the current user only has read access to this dataset the save button is
            // disabled, but the form still loads.
            if (onlyReadCatalogIds.contains(csvinfoId))
            {
                this.getView().setEnable(Boolean.FALSE, new String[]{SAVE});
            }

            //根据CSV标识查询到CSV信息实体
            Object csvInfo = this.getView().getFormShowParameter().getCustomParam(CSVINFOID);
            // The dataset id is read from the csvinfoid custom parameter; nothing is loaded when
            // it is absent.
            if (Objects.nonNull(csvInfo))
            {
                Long csvInfoId = (Long) csvInfo;
                QFilter idFilter = new QFilter("id", "=", csvInfoId);
                QFilter[] filters = {idFilter};
                // Only number, name, permission class and description are loaded into the form;
                // rows are shown by the bill list, not here.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_baseinfo", "number, name, permclass, description", filters);
                if (Objects.nonNull(dynamicObject))
                {
                    String number = dynamicObject.getString("number");
                    Object name = dynamicObject.get("name");
                    Object permClass = dynamicObject.get(PERMCLASS);
                    Object description = dynamicObject.get(DESCRIPTION);
                    getModel().setValue("number", number);
                    getModel().setValue("name", name);
                    getModel().setValue(PERMCLASS, permClass);
                    getModel().setValue(DESCRIPTION, description);
                }
                // Number stays locked in edit mode because save and download find the dataset by
                // number plus model.
                this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{UPLOADFILE});
        }
        else
        {
            // A new dataset has no stored rows yet, so cover, append and download would have
            // nothing to act on.
            this.getView().setVisible(Boolean.FALSE, new String[]{COVER, APPEND, DOWNLOAD});
        }
        //设置缺省行分组为隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{CARDENTRYROWAP});
    }

    /**
     * 设置过滤器
     *
     * @param e
     */
    public void setFilter(SetFilterEvent e)
    {
        // Limits the default list query to far_csv_entity rows whose csvinfo equals the csvinfoid
        // custom parameter, so only this dataset's stored rows appear.
        Object csvInfo = this.getView().getFormShowParameter().getCustomParam(CSVINFOID);
        QFilter filter = new QFilter(CSVINFO, "=", csvInfo);
        e.setCustomQFilters(Collections.singletonList(filter));
    }

    /**
     * Supplies list rows. In new mode with no upload the default provider is left in place; in
     * append mode the merged row list is built up front; the returned provider then pages either
     * stored rows, the merged list, or the raw file.
     */
    public void createListDataProvider(BeforeCreateListDataProviderArgs args)
    {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String attachmentUrlCache = this.getPageCache().get(ATTACHMENTURL);
        // New dataset before any upload: there is nothing to show, so the framework's default
        // provider is kept.
        if (OperationStatus.ADDNEW.equals(operationStatus) && Objects.isNull(attachmentUrlCache))
        {
            return;
        }
        String csvAppendCache = this.getPageCache().get(CSVAPPENDCACHE);
        List<String> oldList = Lists.newArrayListWithExpectedSize(1000);
        List<String> tableNumbers = Lists.newArrayListWithExpectedSize(5);
        ArrayList<String> oldCardNames = Lists.newArrayListWithExpectedSize(5);
        Map<String, Integer> oldCardIndex = Maps.newLinkedHashMapWithExpectedSize(10);
        // Append mode only: build oldList as stored rows followed by rows of the new file not
        // already stored.
        if (Objects.nonNull(csvAppendCache) && CSVAPPEND.equals(csvAppendCache))
        {
            // Fills tableNumbers with the cached field keys ordered by cardIndex, e.g. textfield,
            // textfield1, textfield2.
            streamCardInfo(tableNumbers, oldCardNames, oldCardIndex);

            //获取当前文件标题行
            List<String> currentHeaders = Lists.newArrayListWithExpectedSize(10);
            // Header names of the newly uploaded file; withHeader makes the parser consume the
            // first line as headers.
            try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(attachmentUrlCache, true))
            {
                Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader();
                try (CSVParser csvParser = new CSVParser(reader, csvFormat))
                {
                    currentHeaders = csvParser.getHeaderNames();
                }
                catch (Exception exception)
                {
                    LOGGER.error(exception);
                    throw new KDBizException(exception.getMessage());
                }
            }
            catch (Exception exception)
            {
                LOGGER.error(exception);
                throw new KDBizException(exception.getMessage());
            }
            //剔除当前文件中已有的标题
            oldCardNames.removeAll(currentHeaders);
            //读取已保存的旧数据
            getAddOldList(oldList, tableNumbers);
            //合并当前文件中的新增行
            operateLineInfo(attachmentUrlCache, oldList);
        }

        List<String> finalTableNumbers = tableNumbers;
        // getData is called once per page with start and end, and getRealCount reports the total
        // so paging works over rows that are not queried from a table.
        args.setListDataProvider(new ListDataProvider()
        {
            @Override
            public DynamicObjectCollection getData(int start, int end)
            {
                // Without an uploaded file, stored rows come from the default query; an empty
                // result falls through and returns an empty collection.
                if (Objects.isNull(attachmentUrlCache))
                {
                    DynamicObjectCollection rows = super.getData(start, end);
                    if (rows.size() > 0)
                    {
                        return rows;
                    }
                }
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                if (Objects.nonNull(attachmentUrlCache))
                {
                    // oldList is only filled in append mode, so an uploaded file in any other mode
                    // is read directly below.
                    if (oldList.size() > 0)
                    {
                        //追加的动态表对象的setDynamicObject
                        setDynamicObject(oldList, start, end, finalTableNumbers, dynamicObjectCollection);
                        // The total is cached so getRealCount reports the merged row count instead
                        // of the default query's count.
                        DatasetCSVBaseInfoPlugin.this.getPageCache().put(COUNTCACHE, String.valueOf(oldList.size()));
                        this.getQueryResult().setCollection(dynamicObjectCollection);
                        this.getQueryResult().setBillDataCount(oldList.size());
                    }
                    else
                    {
                        // Non-append upload: the whole file is read on every page request,
                        // counting every row while only rows inside the page window are built.
                        try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(attachmentUrlCache, true))
                        {
                            Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                            CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader();
                            try (CSVParser csvParser = new CSVParser(reader, csvFormat))
                            {
                                //记录循环次数
                                int count = 0;
                                // 遍历CSV行
                                for (CSVRecord csvRecord : csvParser)
                                {
                                    Iterator<String> csvRecordIterator = csvRecord.iterator();
                                    //分页展示数据
                                    setQueryResult(count, start, end, csvRecordIterator, dynamicObjectCollection);
                                    count++;
                                }
                                // 设置数据总数
                                DatasetCSVBaseInfoPlugin.this.getPageCache().put(COUNTCACHE, String.valueOf(count));
                                this.getQueryResult().setCollection(dynamicObjectCollection);
                                this.getQueryResult().setBillDataCount(count);
                            }
                            catch (Exception exception)
                            {
                                DatasetCSVBaseInfoPlugin.this.LOGGER.error(exception);
                                throw new KDBizException(exception.getMessage());
                            }
                        }
                        catch (Exception exception)
                        {
                            DatasetCSVBaseInfoPlugin.this.LOGGER.error(exception);
                            throw new KDBizException(exception.getMessage());
                        }

                    }
                }

                return dynamicObjectCollection;
            }


            // Returns the cached COUNTCACHE total whenever it exists, otherwise the default count;
            // e.g. a cached "120" yields 120 even if the default query reports 0.
            @Override
            public int getRealCount()
            {
                int counts = super.getRealCount();
                String pageCount = DatasetCSVBaseInfoPlugin.this.getPageCache().get(COUNTCACHE);
                if (Objects.isNull(pageCount) && counts > 0)
                {
                    return counts;
                }
                if (Objects.isNull(pageCount))
                {
                    return counts;
                }
                return Integer.parseInt(pageCount);
            }

            // Builds one row when its position count satisfies start <= count < start + end; each
            // value becomes a string property named textfield, textfield1, textfield2 and so on,
            // e.g. record [a, b, c] gives textfield=a, textfield1=b, textfield2=c, matching the
            // list column keys.
            private void setQueryResult(int count, int start, int end, Iterator<String> iterator, DynamicObjectCollection dynamicObjectCollection)
            {
                if (count >= start && count < start + end)
                {
                    //普通对象
                    DynamicObjectType plainObject = new DynamicObjectType(PLAINOBJECT);
                    DynamicObject dynamicObject = new DynamicObject(plainObject);
                    int i = 0;
                    while (iterator.hasNext())
                    {
                        String textfield = TEXTFIELD;
                        if (i > 0)
                        {
                            textfield = textfield + i;
                        }
                        i++;
                        plainObject.addProperty(new DynamicSimpleProperty(textfield, DataType.StringType.getJavaType(), null));
                        String s = iterator.next();
                        dynamicObject.set(textfield, s);
                    }
                    dynamicObjectCollection.add(dynamicObject);
                }
            }
        });
    }

    /**
     * 获取维护的动态表结构信息
     */
    private void streamCardInfo(List<String> tableNumbers, ArrayList<String> oldCardNames, Map<String, Integer> oldCardIndex)
    {
        //准备好动态表动态表字段与真实字段（CSV中展示的名称），以及其他的基本信息
        List<CSVCardInfo> cardInfoList = Lists.newArrayListWithExpectedSize(10);
        // Reads the card list JSON; any parse failure is logged and rethrown as a KDBizException.
        String cardInfoListCache = this.getPageCache().get(CARDINFOLISTCACHE);
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try
        {
            cardInfoList = objectMapper.readValue(cardInfoListCache, objectMapper.getTypeFactory().constructCollectionType(List.class, CSVCardInfo.class));
            if (cardInfoList.size() > 0)
            {
                // Sorting by cardIndex puts the keys back in file column order regardless of how
                // cards were moved, which keeps stored fields aligned with file positions.
                tableNumbers.addAll(cardInfoList.stream().sorted(Comparator.comparing(CSVCardInfo::getCardIndex)).map(CSVCardInfo::getTableNumber).collect(Collectors.toList()));
                oldCardNames = cardInfoList.stream().map(CSVCardInfo::getCardTureName).collect(Collectors.toCollection(ArrayList::new));
                oldCardIndex = cardInfoList.stream().collect(Collectors.toMap(CSVCardInfo::getCardTureName, CSVCardInfo::getCardIndex));
            }
        }
        catch (Exception exception)
        {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
    }


    /**
     * Pages through §-joined row strings with the same window rule and field naming as
     * setQueryResult, splitting each string back into values.
     */
    private void setDynamicObject(List<String> oldList, int start, int end, List<String> finalTableNumbers,
                                  DynamicObjectCollection dynamicObjectCollection)
    {
        int count = 0;
        for (String textString : oldList)
        {
            if (count >= start && count < start + end)
            {
                //普通对象
                DynamicObjectType plainObject = new DynamicObjectType(PLAINOBJECT);
                DynamicObject dynamicObject = new DynamicObject(plainObject);
                int i = 0;
                // String.split drops trailing empty strings, so "a§b§" yields two values, and a
                // value that itself contains § splits into extra fields.
                String[] textArray = textString.split(SPECIALSYMBOLS);
                for (String text : textArray)
                {
                    String textfield = TEXTFIELD;
                    if (i > 0)
                    {
                        textfield = textfield + i;
                    }
                    i++;
                    plainObject.addProperty(new DynamicSimpleProperty(textfield, DataType.StringType.getJavaType(), null));
                    dynamicObject.set(textfield, text);
                }
                dynamicObjectCollection.add(dynamicObject);
            }
            count++;
        }
    }

    /**
     * 获取当前CSV信息，表名所有数据
     *
     * @param tableNumbers CSV表名序号
     */
    private DynamicObjectCollection getCurrentDynamicObjectCollection(List<String> tableNumbers)
    {
        String number = (String) getModel().getValue("number");
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodel");
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter[] filters = {numberFilter, modelFilter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_baseinfo", "id", filters);
        Long csvInfoId = dynamicObject.getLong("id");

        QFilter idFilter = new QFilter(CSVINFO, "=", csvInfoId);
        QFilter[] idFilters = {idFilter};

        // The field list is the keys joined by commas, e.g. "textfield,textfield1", so positions
        // in each result row follow tableNumbers' order.
        return QueryServiceHelper.query("far_csv_entity", String.join(",", tableNumbers), idFilters);
    }

    /**
     * 格式化老数据
     */
    private void getAddOldList(List<String> oldList, List<String> tableNumbers)
    {
        // Converts every stored row to one §-joined string, e.g. fields (x, 12) become "x§12".
        DynamicObjectCollection dynamicObjectCollection = getCurrentDynamicObjectCollection(tableNumbers);
        for (DynamicObject csvInfo : dynamicObjectCollection)
        {
            StringBuilder builder = new StringBuilder();
            int count = 0;
            int i = 0;
            // Reads the source's own columns of each stored row.
            while (count < tableNumbers.size())
            {
                // Fields are read by position, which matches tableNumbers because that list was
                // the query's select order.
                String textField = String.valueOf(csvInfo.get(i));
                if (Objects.isNull(textField))
                {
                    break;
                }
                builder.append(textField);
                builder.append(SPECIALSYMBOLS);
                // i and count advance together, so the loop reads exactly tableNumbers.size()
                // positions unless it breaks early.
                i = ++count;
            }
            String builderToString = builder.toString();
            // Removes the separator appended after the last value so the string has the same shape
            // as file rows built in operateLineInfo.
            if (builderToString.endsWith(SPECIALSYMBOLS))
            {
                builderToString = builderToString.substring(0, builderToString.length() - SPECIALSYMBOLS.length());
            }
            oldList.add(builderToString);
        }
    }

    /**
     * Reads every data row of the uploaded file (the header line is skipped by withHeader), joins
     * each row's values with §, and appends to oldList only those not equal to a stored row.
     */
    private void operateLineInfo(String attachmentUrlCache, List<String> oldList)
    {
        try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(attachmentUrlCache, true))
        {
            Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader();
            try (CSVParser csvParser = new CSVParser(reader, csvFormat))
            {
                //获取当前文件最新行
                List<String> newList = Lists.newArrayListWithExpectedSize(100);
                for (CSVRecord csvRecord : csvParser)
                {
                    Iterator<String> csvRecordIterator = csvRecord.iterator();
                    //将当前行的记录存放为一个字符串
                    StringBuilder builder = new StringBuilder();
                    while (csvRecordIterator.hasNext())
                    {
                        String record = csvRecordIterator.next();
                        builder.append(record);
                        builder.append(SPECIALSYMBOLS);
                    }
                    String builderToString = builder.toString();
                    if (builderToString.endsWith(SPECIALSYMBOLS))
                    {
                        builderToString = builderToString.substring(0, builderToString.length() - SPECIALSYMBOLS.length());
                    }
                    newList.add(builderToString);
                }
                //剔除list重复项
                newList.removeAll(oldList);
                //将增量汇总在大list中
                oldList.addAll(newList);
            }
            catch (Exception exception)
            {
                LOGGER.error(exception);
                throw new KDBizException(exception.getMessage());
            }
        }
        catch (Exception exception)
        {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Builds list columns and cards. New datasets need an upload first; other statuses fall back
     * to the filepath and data custom parameters when nothing is cached. Cached card info wins
     * over the file so renames and moves survive a refresh.
     */
    public void createListColumns(BeforeCreateListColumnsArgs args)
    {
        try
        {
            OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
            String attachmentUrlCache = this.getPageCache().get(ATTACHMENTURL);
            String cardInfoListCache = this.getPageCache().get(CARDINFOLISTCACHE);
            if (OperationStatus.ADDNEW.equals(operationStatus))
            {
                if (Objects.isNull(attachmentUrlCache))
                {
                    return;
                }
            }
            else
            {
                if (Objects.isNull(attachmentUrlCache))
                {
                    // This fallback URL stays local and is not written to the page cache, so the
                    // data provider still shows stored rows rather than re-reading the file.
                    attachmentUrlCache = (String) this.getView().getFormShowParameter().getCustomParam(FILEPATH);
                    if (Objects.isNull(cardInfoListCache))
                    {
                        // The data parameter holds card-info JSON in the same shape save writes to
                        // the dataset's data field.
                        cardInfoListCache = (String) this.getView().getFormShowParameter().getCustomParam("data");
                    }
                    if (StringUtils.isEmpty(attachmentUrlCache) && StringUtils.isEmpty(cardInfoListCache))
                    {
                        return;
                    }
                }
            }
            //首先设置行分组可见
            this.getView().setVisible(Boolean.TRUE, new String[]{CARDENTRYROWAP});

            List<String> numNameList = Lists.newArrayListWithExpectedSize(6);
            if (Objects.nonNull(cardInfoListCache))
            {
                setCardInfoWithCache(cardInfoListCache, numNameList, args);
            }
            else
            {
                setCardInfoWithUrl(attachmentUrlCache, numNameList, args);
            }
        }
        catch (Exception e)
        {
            LOGGER.error(e);
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 从缓存中拿取卡片信息
     *
     * @param cardInfoListCache
     * @param numNameList       数字名称集合
     * @param args
     */
    private void setCardInfoWithCache(String cardInfoListCache, List<String> numNameList, BeforeCreateListColumnsArgs args)
    {
        // Recreates exactly one entry row per cached card before setCSVCardInfo writes to rows by
        // sequence.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try
        {
            List<CSVCardInfo> cardList = objectMapper.readValue(cardInfoListCache, objectMapper.getTypeFactory().constructCollectionType(List.class, CSVCardInfo.class));
            List<IListColumn> listColumns = Lists.newArrayListWithExpectedSize(cardList.size());
            getModel().deleteEntryData("entryentity");
            getModel().batchCreateNewEntryRow("entryentity", cardList.size());
            setCSVCardInfo(cardList, numNameList, listColumns, args);
        }
        catch (Exception exception)
        {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 从文件中拿取卡片信息
     *
     * @param attachmentUrlCache
     * @param numNameList        数字名称集合
     * @param args
     */
    private void setCardInfoWithUrl(String attachmentUrlCache, List<String> numNameList, BeforeCreateListColumnsArgs args)
    {

        // Reads the uploaded file: headers from the first line, then column types from the first
        // data row; NUMFIELDCACHE must be written before setCardEntityHeader runs because that
        // method reads it to set each card's type.
        try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(attachmentUrlCache, true))
        {
            Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader();
            //标题行
            List<String> headers = Lists.newArrayListWithExpectedSize(10);
            //获取标题
            try (CSVParser csvParser = new CSVParser(reader, csvFormat))
            {
                headers = csvParser.getHeaderNames();
                //设置数据行分组展示
                setCardEntryVisible(csvParser, numNameList, headers);
                //将数字名称的集合放入缓存
                this.getPageCache().put(NUMFIELDCACHE, SerializationUtils.toJsonString(numNameList));
            }
            catch (Exception exception)
            {
                LOGGER.error(exception);
                throw new KDBizException(exception.getMessage());
            }
            // Replaces the entry rows and the cached card list with one card per header.
            setCardEntityHeader(headers);
            //设置动态表头
            setListColumns(headers, args);

        }
        catch (Exception exception)
        {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }

    }

    /**
     * For each card sets its icon, records numeric show names, and adds a list column whose key
     * comes from cardIndex while its order and entry row come from cardSequence; e.g. cardIndex 2
     * with sequence 1 gives column key textfield2 shown first and entry row 0.
     */
    private void setCSVCardInfo(List<CSVCardInfo> cardList, List<String> numNameList, List<IListColumn> listColumns,
                                BeforeCreateListColumnsArgs args)
    {
        for (CSVCardInfo cardInfo : cardList)
        {
            CardEntry cardEntry = this.getView().getControl("entryentity");
            Integer index = cardInfo.getCardIndex();
            //展示列的名称
            String cardShowNuame = cardInfo.getCardShowName();
            Integer cardTypeCache = cardInfo.getCardType();
            //从缓存中判断字段类型
            if (2 == cardTypeCache.intValue())
            {
                //字段为字符
                cardEntry.setChildVisible(true, index, new String[]{TEXTIMAGE});
                cardEntry.setChildVisible(false, index, new String[]{NUMIMAGE});
            }
            else
            {
                //字段为数字
                cardEntry.setChildVisible(false, index, new String[]{TEXTIMAGE});
                cardEntry.setChildVisible(true, index, new String[]{NUMIMAGE});
                numNameList.add(cardShowNuame);
            }
            String field = TEXTFIELD;
            // Index 0 maps to "textfield" and index n to "textfield" + n, the same naming the data
            // provider uses for row properties.
            if (index > 0)
            {
                field = field + index;
            }
            //序号
            int sequence = cardInfo.getCardSequence();
            ListColumn colText = createListColumn(field, cardShowNuame, sequence);
            listColumns.add(colText);

            String cardTrueName = cardInfo.getCardTureName();
            // Entry rows follow display order: sequence 1 goes to row 0.
            index = sequence - 1;
            getModel().setValue(COLUMNSEQUENCE, String.valueOf(sequence), index);
            getModel().setValue(COLUMNNAME, cardShowNuame, index);
            getModel().setValue(NAMEINFO, cardTrueName, index);

        }
        args.setListColumns(listColumns);
        // Both caches are rewritten so the numeric names reflect the cached card types and the
        // card list is saved in the order given.
        this.getPageCache().put(NUMFIELDCACHE, SerializationUtils.toJsonString(numNameList));
        this.getPageCache().put(CARDINFOLISTCACHE, SerializationUtils.toJsonString(cardList));
    }

    /**
     * Decides each column's type from the first data row only: a value that BigDecimal accepts
     * marks the column numeric and adds its header to numNameList; anything else, including an
     * empty cell, marks it text. count is never incremented, so the loop always exits after the
     * first record.
     */
    private void setCardEntryVisible(CSVParser csvParser, List<String> numNameList, List<String> headers)
    {
        //判断每一列的数据属性
        for (CSVRecord csvRecord : csvParser)
        {
            Iterator<String> iterator = csvRecord.iterator();//所有列的迭代器
            int index = 0, count = 0;

            while (iterator.hasNext())
            {
                //当前列的值
                String record = iterator.next();
                CardEntry cardEntry = this.getView().getControl("entryentity");
                try
                {
                    //不是数字时抛出NumberFormatException
                    new BigDecimal(record);
                    cardEntry.setChildVisible(false, index, new String[]{TEXTIMAGE});
                    cardEntry.setChildVisible(true, index, new String[]{NUMIMAGE});
                    String header = headers.get(index);
                    // A byte-order mark (U+FEFF) can lead the first header of a UTF-8 file; it is
                    // stripped so the recorded name matches the card names built in
                    // setCardEntityHeader.
                    if (header.startsWith("\uFEFF"))
                    {
                        header = header.substring(1);
                    }
                    numNameList.add(header);
                }
                catch (NumberFormatException e)
                {
                    cardEntry.setChildVisible(true, index, new String[]{TEXTIMAGE});
                    cardEntry.setChildVisible(false, index, new String[]{NUMIMAGE});
                }
                index++;
            }
            int firstRow = 0;
            if (count == firstRow)
            {
                break;
            }
        }
    }

    /**
     * Rebuilds one entry row and one CSVCardInfo per header; seq is 1-based and index 0-based.
     * E.g. headers [Name, Amount] with Amount numeric give (Name, seq 1, index 0, type 2,
     * textfield) and (Amount, seq 2, index 1, type 1, textfield1).
     */
    private void setCardEntityHeader(List<String> headers)
    {
        getModel().deleteEntryData("entryentity");
        getModel().batchCreateNewEntryRow("entryentity", headers.size());
        int seq = 0;
        int index = 0;
        List<CSVCardInfo> cardInfoList = Lists.newArrayListWithExpectedSize(10);
        String numFieldCache = this.getPageCache().get(NUMFIELDCACHE);
        List<String> numFieldList = Lists.newArrayListWithExpectedSize(10);
        if (Objects.nonNull(numFieldCache))
        {
            // Without a cached numeric list every card is typed as text (2).
            numFieldList = SerializationUtils.fromJsonString(numFieldCache, List.class);
        }
        for (String header : headers)
        {
            seq++;
            if (header.startsWith("\uFEFF"))
            {
                header = header.substring(1);
            }
            getModel().setValue(COLUMNSEQUENCE, String.valueOf(seq), index);
            getModel().setValue(COLUMNNAME, header, index);
            getModel().setValue(NAMEINFO, header, index);

            CSVCardInfo cardInfo = new CSVCardInfo();
            cardInfo.setCardTureName(header);
            cardInfo.setCardShowName(header);
            cardInfo.setCardSequence(seq);
            cardInfo.setCardIndex(index);
            // Type 1 marks numeric and 2 marks text, the same codes setCardEntry and the modify
            // callback check.
            if (numFieldList.contains(header))
            {
                cardInfo.setCardType(1);
            }
            else
            {
                cardInfo.setCardType(2);
            }
            String field = TEXTFIELD;
            if (index > 0)
            {
                field = field + index;
            }
            cardInfo.setTableNumber(field);
            cardInfoList.add(cardInfo);
            index++;
        }

        //缓存卡片信息集合
        this.getPageCache().put(CARDINFOLISTCACHE, SerializationUtils.toJsonString(cardInfoList));
    }

    /**
     * Creates one column per header in file order with keys textfield, textfield1, … and seq i+1;
     * captions use the header as parsed, without the byte-order mark stripping applied to card
     * names. Null or empty headers leave the default columns.
     */
    private void setListColumns(List<String> headers, BeforeCreateListColumnsArgs args)
    {
        if (Objects.nonNull(headers) && headers.size() > 0)
        {
            List<IListColumn> listColumns = Lists.newArrayListWithExpectedSize(headers.size());
            int i = 0;
            for (String header : headers)
            {
                String field = TEXTFIELD;
                if (i > 0)
                {
                    field = field + i;
                }
                int sequence = i + 1;
                ListColumn colText = createListColumn(field, header, sequence);
                listColumns.add(colText);
                i++;
            }
            args.setListColumns(listColumns);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        // Dispatches toolbar buttons by item key; keys not listed here are ignored.
        String itemKey = evt.getItemKey();
        switch (itemKey)
        {
            case UPLOADFILE:
                uploadfile();
                break;
            case SAVE:
                save();
                break;
            case DOWNLOAD:
                download();
                break;
            case COVER:
                cover();
                break;
            case APPEND:
                append();
                break;
        }
    }

    /**
     * Cover reuses the upload dialog and callback, which clear the card, numeric and append
     * caches; the next save then deletes stored rows and saves the new file's rows.
     */
    private void cover()
    {
        //覆盖与初次上传文件的逻辑一致，只是缓存的数据覆盖
        this.uploadfile();
    }

    /**
     * Opens the same upload form with operate=append; its callback sets the append flag so the
     * list and save merge with stored rows.
     */
    private void append()
    {
        //追加
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("far_csv_upload");
        parameter.setCustomParam("operate", APPEND);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, CSVAPPENDCALLBACK);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);

    }

    /**
     * Exports the stored rows of this dataset as a CSV download; field order follows the cached
     * card list, and no header line is written.
     */
    private void download()
    {
        List<String> tableNumbers = Lists.newArrayListWithExpectedSize(10);
        String cardInfoListCache = this.getPageCache().get(CARDINFOLISTCACHE);
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try
        {
            List<CSVCardInfo> cardInfoList = objectMapper.readValue(cardInfoListCache, objectMapper.getTypeFactory().constructCollectionType(List.class, CSVCardInfo.class));
            if (cardInfoList.size() > 0)
            {
                // Cache order follows file order after an upload and display order after a move,
                // since moveCard stores the list sorted by sequence.
                tableNumbers = cardInfoList.stream().map(CSVCardInfo::getTableNumber).collect(Collectors.toList());
            }
        }
        catch (Exception exception)
        {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
        DynamicObjectCollection dynamicObjectCollection = getCurrentDynamicObjectCollection(tableNumbers);

        String number = (String) getModel().getValue("number");
        if (Objects.isNull(number))
        {
            // Without a number the file is named CSVTable.csv; otherwise number plus ".csv", e.g.
            // "sales" gives sales.csv.
            number = "CSVTable.csv";
        }
        else
        {
            number = number + ".csv";
        }
        // 创建ByteArrayOutputStream用于生成CSV字节数组
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream())
        {
            for (DynamicObject dynamicObject : dynamicObjectCollection)
            {
                List<String> csvRowList = Lists.newArrayListWithExpectedSize(tableNumbers.size());
                for (String table : tableNumbers)
                {
                    String tableNum = dynamicObject.getString(table);
                    csvRowList.add(tableNum);
                }
                // 构造CSV行
                String csvRow = CSVFormat.DEFAULT.format(csvRowList.toArray());
                // 将CSV行写入输出流
                outputStream.write(csvRow.getBytes(StandardCharsets.UTF_8));
                outputStream.write("\n".getBytes(StandardCharsets.UTF_8));
            }
            // 获取生成的CSV字节
            byte[] bytes = outputStream.toByteArray();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            //将生成的数据保存到临时文件URL中
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(number, byteArrayInputStream, 5000);
            //打开下载地址
            this.getView().openUrl(urls);
        }
        catch (Exception exception)
        {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Validates a new number: it must not already exist in the current model, must not start with
     * "." or "_", must not contain "..", and must consist only of ASCII letters, digits and
     * underscores. E.g. "sales_2" passes, while "_x" and "a-b" fail.
     */
    private boolean checkNum()
    {
        String number = (String) this.getModel().getValue("number");
        Long dmModel = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodel");
        QFilter[] numExistFilters = new QFBuilder("number", "=", number)
                .add(new QFilter("model", "=", dmModel)).toArray();
        Boolean isExist = QueryServiceHelper.exists("far_csv_baseinfo", numExistFilters);
        if (isExist)
        {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("编码 %s 已存在。", "DatasetServiceHelper_3", "epm-far-business", new Object[0]), number));
            return false;
        }
        // 编码规则校验
        if (number.startsWith(".") || number.startsWith("_")
                || number.contains(".."))
        {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "DatasetManagePlugin_1", "epm-far-formplugin", new Object[0]));
            return false;
        }
        Matcher matcher = DATASET_NUMBER_REGEX.matcher(number);
        if (!matcher.matches())
        {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "DatasetManagePlugin_1", "epm-far-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * The name is a multilingual value; it is rejected when no language entry exists or when the
     * current-locale entry is empty.
     */
    private boolean checkName()
    {
        Object name = this.getModel().getValue("name");
        if (Objects.isNull(name) || ((OrmLocaleValue) name).size() == 0)
        {
            this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "DatasetManagePlugin_2", "epm-far-formplugin", new Object[0]));
            return false;
        }
        else
        {
            String localeValue = ((OrmLocaleValue) name).getLocaleValue();
            if (StringUtils.isEmpty(localeValue))
            {
                this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "DatasetManagePlugin_2", "epm-far-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Validates, builds or loads the far_csv_baseinfo record, collects row entities from the
     * uploaded file, and hands both to saveCardInfo. After the first successful save the SAVE
     * cache holds "success", so later saves on the same page update instead of insert.
     */
    private void save()
    {
        String saveCache = this.getPageCache().get(SAVE);
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // The uniqueness and format check runs only for a brand-new dataset that has not been
        // saved yet; updates keep their locked number.
        if (OperationStatus.ADDNEW.equals(operationStatus) && Objects.isNull(saveCache))
        {
            if (!checkNum())
            {
                return;
            }
        }
        if (!checkName())
        {
            return;
        }
        String number = (String) this.getModel().getValue("number");
        Object name = this.getModel().getValue("name");
        Object description = this.getModel().getValue(DESCRIPTION);
        Object permClass = this.getModel().getValue(PERMCLASS);
        DynamicObject csvInfo;
        Long csvInfoId;
        if (OperationStatus.EDIT.equals(operationStatus) || SUCCESS.equals(saveCache))
        {
            QFilter[] qFilters = new QFBuilder("number", "=", number)
                    .add(new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("dmmodel"))).toArray();
            // Existing record is found by number plus model, which is why the number field is
            // disabled once saved.
            csvInfo = BusinessDataServiceHelper.loadSingle("far_csv_baseinfo", qFilters);
            csvInfoId = csvInfo.getLong("id");
        }
        else
        {
            csvInfo = BusinessDataServiceHelper.newDynamicObject("far_csv_baseinfo");
            // New records get a generated global id up front so row entities can reference it
            // before the header record is stored.
            csvInfoId = GlobalIdUtil.genGlobalLongId();
            csvInfo.set("id", csvInfoId);
            csvInfo.set("creator", RequestContext.get().getUserId());
            csvInfo.set("number", number);
            csvInfo.set("status", '0');
        }
        // currentcategoryid arrives as a string and must be numeric text, since it is parsed with
        // Long.parseLong.
        Long categoryId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("currentcategoryid"));
        csvInfo.set("csvcategory", categoryId);

        csvInfo.set("name", name);
        csvInfo.set(PERMCLASS, permClass);
        csvInfo.set(DESCRIPTION, description);
        Long dmModel = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodel");
        csvInfo.set("model", dmModel);
        String attachmentUrlCache = this.getPageCache().get(ATTACHMENTURL);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Without a new upload no row entities are collected, and saveCardInfo then keeps the
        // stored rows because it deletes only when new rows exist.
        if (Objects.nonNull(attachmentUrlCache))
        {
            csvInfo.set(FILEPATH, attachmentUrlCache);
            //拿到当前动态表里已有的旧数据
            String csvAppendCache = this.getPageCache().get(CSVAPPENDCACHE);
            List<String> oldList = Lists.newArrayListWithExpectedSize(1000);
            if (Objects.nonNull(csvAppendCache) && CSVAPPEND.equals(csvAppendCache))
            {
                saveWithAppendInfo(number, oldList, attachmentUrlCache, csvInfoId, dynamicObjectCollection);
            }
            else
            {
                //获取文件中的数据行
                dynamicObjectCollection = getCardInfoEntity(dynamicObjectCollection, attachmentUrlCache, csvInfoId);
            }
        }

        String cardInfoListCache = this.getPageCache().get(CARDINFOLISTCACHE);
        if (Objects.nonNull(cardInfoListCache))
        {
            // Stores the current card layout JSON with the dataset so names, types and order can
            // be rebuilt when it is reopened.
            csvInfo.set("data", cardInfoListCache);
        }
        saveCardInfo(operationStatus, csvInfo, dynamicObjectCollection, csvInfoId);
        //保存了数据之后，此时再点击覆盖按钮的操作是将之前的数据删除掉
        this.getView().setVisible(Boolean.TRUE, new String[]{COVER, APPEND, DOWNLOAD});
        // Later file changes go through cover or append, both of which act on the saved dataset.
        this.getView().setVisible(Boolean.FALSE, new String[]{UPLOADFILE});
    }

    /**
     * Builds the save payload for append: stored rows of this dataset are read and joined with §,
     * rows of the new file not equal to any stored row are added, and the whole merged list
     * becomes new far_csv_entity objects linked to csvInfoId. saveCardInfo deletes the old rows
     * first, so the merged list replaces them.
     */
    private void saveWithAppendInfo(String number, List<String> oldList, String attachmentUrlCache, Long csvInfoId, DynamicObjectCollection dynamicObjectCollection)
    {
        //追加
        //获取当前CSV的ID
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodel");
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter[] filters = {numberFilter, modelFilter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_baseinfo", "id", filters);
        Long queriedId = dynamicObject.getLong("id");

        QFilter idFilter = new QFilter(CSVINFO, "=", queriedId);
        QFilter[] idFilters = {idFilter};

        List<String> tableNumbers = Lists.newArrayList();
        // Only tableNumbers is needed here; the other two arguments are throwaway containers.
        streamCardInfo(tableNumbers, Lists.newArrayList(), Maps.newHashMap());
        // Selects the stored fields in cardIndex order, so positions line up with the file's
        // columns.
        DynamicObjectCollection tableDynamicObjectCollection = QueryServiceHelper.query("far_csv_entity",
                String.join(",", tableNumbers), idFilters);

        for (DynamicObject csvInfo : tableDynamicObjectCollection)
        {
            StringBuilder builder = new StringBuilder();
            int count = 0;
            int i = 0;
            // Stops at the first null field, or after the source's columns.
            while (count < tableNumbers.size())
            {
                String textField = (String) csvInfo.get(i);
                if (Objects.isNull(textField))
                {
                    break;
                }
                builder.append(textField);
                builder.append(SPECIALSYMBOLS);
                i = ++count;
            }
            String builderToString = builder.toString();

            if (builderToString.endsWith(SPECIALSYMBOLS))
            {
                builderToString = builderToString.substring(0, builderToString.length() - SPECIALSYMBOLS.length());
            }
            oldList.add(builderToString);
        }
        //上传完成后直接读取文件流
        try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(attachmentUrlCache, true))
        {
            Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader();
            try (CSVParser csvParser = new CSVParser(reader, csvFormat))
            {
                //获取当前文件最新行
                List<String> newList = Lists.newArrayListWithExpectedSize(100);
                for (CSVRecord csvRecord : csvParser)
                {
                    Iterator<String> csvRecordIterator = csvRecord.iterator();
                    //将当前行的记录存放为一个字符串
                    StringBuilder builder = new StringBuilder();
                    while (csvRecordIterator.hasNext())
                    {
                        String record = csvRecordIterator.next();
                        builder.append(record);
                        builder.append(SPECIALSYMBOLS);
                    }
                    String builderToString = builder.toString();
                    if (builderToString.endsWith(SPECIALSYMBOLS))
                    {
                        builderToString = builderToString.substring(0, builderToString.length() - SPECIALSYMBOLS.length());
                    }
                    newList.add(builderToString);
                }
                //剔除list重复项
                newList.removeAll(oldList);
                //将增量汇总在大list中
                oldList.addAll(newList);
            }
            catch (Exception exception)
            {
                LOGGER.error(exception);
                throw new KDBizException(exception.getMessage());
            }
        }
        catch (Exception exception)
        {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }

        if (oldList.size() > 0)
        {
            for (String textString : oldList)
            {
                int i = 0;
                // Splitting on § drops trailing empty values, so a row ending in empty cells saves
                // fewer fields.
                String[] textArray = textString.split(SPECIALSYMBOLS);
                DynamicObject csvEntity = BusinessDataServiceHelper.newDynamicObject("far_csv_entity");
                for (String text : textArray)
                {
                    String textfield = TEXTFIELD;
                    if (i > 0)
                    {
                        textfield = textfield + i;
                    }
                    i++;
                    csvEntity.set(textfield, text);
                }
                // Links each row to the dataset id used in this save, which for a new dataset is
                // the id generated in save.
                csvEntity.set(CSVINFO, csvInfoId);
                dynamicObjectCollection.add(csvEntity);
            }
        }
    }

    /**
     * Turns every data row of the file into a new far_csv_entity with values in textfield,
     * textfield1, … and the dataset link; e.g. row [a, 5] gives textfield="a", textfield1="5". The
     * collection passed in is filled and returned.
     */
    private DynamicObjectCollection getCardInfoEntity(DynamicObjectCollection dynamicObjectCollection, String attachmentUrlCache, Long csvInfoId)
    {
        if (Objects.nonNull(attachmentUrlCache))
        {
            try (InputStream inputStream = DisclosureFileHelper.getFileInputStream(attachmentUrlCache, true))
            {
                Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader();
                try (CSVParser csvParser = new CSVParser(reader, csvFormat))
                {
                    for (CSVRecord csvRecord : csvParser)
                    {
                        Iterator<String> iterator = csvRecord.iterator();
                        DynamicObject csvEntity = BusinessDataServiceHelper.newDynamicObject("far_csv_entity");
                        int i = 0;
                        while (iterator.hasNext())
                        {
                            String textfield = TEXTFIELD;
                            if (i > 0)
                            {
                                textfield = textfield + i;
                            }
                            i++;
                            String s = iterator.next();
                            csvEntity.set(textfield, s);
                        }
                        csvEntity.set(CSVINFO, csvInfoId);
                        dynamicObjectCollection.add(csvEntity);
                    }
                }
                catch (Exception exception)
                {
                    LOGGER.error(exception);
                    throw new KDBizException(exception.getMessage());
                }
            }
            catch (Exception exception)
            {
                LOGGER.error(exception);
                throw new KDBizException(exception.getMessage());
            }
        }
        return dynamicObjectCollection;
    }

    /**
     * Writes everything in one transaction. For an update it updates the header and deletes old
     * rows only when new rows exist; for a new dataset it inserts the header. It then saves the
     * rows, permission class, success state and an operation log. Any exception marks the
     * transaction for rollback.
     */
    private void saveCardInfo(OperationStatus operationStatus, DynamicObject csvInfo, DynamicObjectCollection dynamicObjectCollection, Long csvInfoId)
    {
        String saveCache = this.getPageCache().get(SAVE);
        try (TXHandle tx = TX.required())
        {
            try
            {
                if (OperationStatus.EDIT.equals(operationStatus) || SUCCESS.equals(saveCache))
                {
                    // Header update comes first and old rows are removed before the new ones are
                    // saved, so the dataset never holds both sets after commit.
                    SaveServiceHelper.update(new DynamicObject[]{csvInfo});
                    if (dynamicObjectCollection.size() > 0)
                    {
                        QFilter[] qFilters = new QFBuilder(CSVINFO, "=", csvInfoId).toArray();
                        //删除之前的老数据
                        DeleteServiceHelper.delete("far_csv_entity", qFilters);
                    }
                }
                else
                {
                    SaveServiceHelper.save(new DynamicObject[]{csvInfo});
                }
                //保存最新的数据
                SaveServiceHelper.save(dynamicObjectCollection.toArray(new DynamicObject[0]));
                Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodel");
                PermClassEntityHelper.saveDiscPermClass(this.getModel(), "far_csv_baseinfo", LongUtil.toLong(csvInfo.getLong("id")), modelId,
                        operationStatus, "fidmmodel", this.getView().getFormShowParameter().getAppId());

                this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetCSVBaseInfoPlugin_2", "epm-far-formplugin", new Object[0]));
                // Marks the page as saved so the next save takes the update path and skips the
                // number check.
                this.getPageCache().put(SAVE, SUCCESS);

                //记录操作日志
                AnalysisOpLogParam logParam = this.getSingleLogParam();
                logParam.buildOpName(OperationName.CSV_SAVE);
                logParam.buildOpResult(OperationResult.SUCCESS);
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
            catch (KDException kDException)
            {
                //回滚事务
                tx.markRollback();
                LOGGER.error(kDException);
                String exceptionMessage = kDException.getMessage();
                // A KDException whose message contains "Batch entry" is shown as the column-length
                // tip and swallowed after rollback; other failures are rethrown.
                if (exceptionMessage.contains("Batch entry"))
                {
                    this.getView().showTipNotification(ResManager.loadKDString("列不能超超过300字符。", "DatasetCSVBaseInfoPlugin_1",
                            "epm-far-formplugin", new Object[0]));
                    return;
                }
                throw new KDBizException(kDException.getMessage());
            }
            catch (Exception exception)
            {
                tx.markRollback();
                LOGGER.error(exception);
                throw new KDBizException(exception.getMessage());
            }
        }
    }


    /**
     * Log parameters carry the number and current-locale name as format arguments for the CSV
     * operation category.
     */
    private AnalysisOpLogParam getSingleLogParam()
    {
        //编码
        String categoryNumber = (String) this.getModel().getValue("number");
        //名称
        String categoryName = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.CSV).buildFormNumber("far_csv_baseinfo").buildAppId(this.getView())
                .buildFormatParams(new Object[]{categoryNumber, categoryName});
    }

    @Override
    public void click(EventObject evt)
    {
        // Handles the card buttons; each acts only on the first selected row and returns quietly
        // when nothing is selected.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        EntryGrid cardGrid = (EntryGrid) this.getControl("entryentity");
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity");
        if (CARD_MODIFY.equals(key))
        {
            if (cardGrid.getSelectRows().length == 0)
            {
                return;
            }
            //开启一个页面用于修改当前字段名称
            FormShowParameter formShowParameter = new FormShowParameter();
            // The modify dialog receives the current show name, sequence, numeric-name JSON and
            // true name, and returns its edits through CARDMODIFYCLOSECALLBACK.
            formShowParameter.setFormId("far_csv_modifyfield");
            //获取行
            int select = cardGrid.getSelectRows()[0];
            DynamicObject dynamicObject = entryEntities.get(select);
            String columName = dynamicObject.getString(COLUMNNAME);
            //设置以前字段名称
            formShowParameter.setCustomParam(COLUMNNAME, columName);
            //设置序号
            String sequence = dynamicObject.getString(COLUMNSEQUENCE);
            formShowParameter.setCustomParam(SEQUENCE, sequence);
            //设置数据类型
            String numField = this.getPageCache().get(NUMFIELDCACHE);
            formShowParameter.setCustomParam("numfield", numField);
            //设置真实名称
            String trueName = dynamicObject.getString(NAMEINFO);
            formShowParameter.setCustomParam("truename", trueName);

            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, CARDMODIFYCLOSECALLBACK);
            formShowParameter.setCloseCallBack(callBack);
            this.getView().showForm(formShowParameter);
        }
        else if (CARD_UP.equals(key))
        {
            if (cardGrid.getSelectRows().length == 0)
            {
                return;
            }
            int select = cardGrid.getSelectRows()[0];
            // Row 0 is the top card and cannot move up; otherwise the card swaps sequence with the
            // one holding sequence - 1.
            if (0 == select)
            {
                this.getView().showTipNotification(ResManager.loadKDString("当前卡片已是最顶层，无法上移。", "DatasetCSVBaseInfoPlugin_3", "epm-far-formplugin",
                        new Object[0]));
                return;
            }
            DynamicObject dynamicObject = entryEntities.get(select);
            String columName = dynamicObject.getString(COLUMNNAME);
            int sequence = dynamicObject.getInt(COLUMNSEQUENCE);
            int beforeSequence = sequence - 1;
            moveCard(sequence, beforeSequence, columName);
        }
        else if (CARD_DOWN.equals(key))
        {
            if (cardGrid.getSelectRows().length == 0)
            {
                return;
            }
            int select = cardGrid.getSelectRows()[0];
            int maxSize = entryEntities.size();
            // ++select turns the row index into a 1-based position, so selecting the last of 3
            // rows gives 3 == 3 and is refused; --select then restores the index.
            if (maxSize == ++select)
            {
                this.getView().showTipNotification(ResManager.loadKDString("当前卡片已是最底层，无法下移。", "DatasetCSVBaseInfoPlugin_4", "epm-far-formplugin",
                        new Object[0]));
                return;
            }
            DynamicObject dynamicObject = entryEntities.get(--select);
            String columName = dynamicObject.getString(COLUMNNAME);
            int sequence = dynamicObject.getInt(COLUMNSEQUENCE);
            int moveSequence = sequence + 1;
            moveCard(sequence, moveSequence, columName);
        }
    }

    /**
     * Swaps two cards' sequence numbers in the cached list, re-sorts it by sequence, stores it and
     * refreshes the list. E.g. moving B from 2 to 1: B gets 1 and the card that held 1 gets 2.
     */
    private void moveCard(int sequence, int moveSequence, String columName)
    {
        String cardInfoListCache = this.getPageCache().get(CARDINFOLISTCACHE);
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try
        {
            List<CSVCardInfo> cardList = objectMapper.readValue(cardInfoListCache, objectMapper.getTypeFactory().constructCollectionType(List.class, CSVCardInfo.class));
            // The moving card is found by its shown name (first match), so two cards with the same
            // shown name cannot be told apart.
            Optional<CSVCardInfo> optional = cardList.stream().filter(cardInfo -> (cardInfo.getCardShowName()).equals(columName)).findFirst();
            // Both cards are found before any change; looking up the target sequence after
            // updating the moving card could return the moving card itself.
            Optional<CSVCardInfo> beforeOptional = cardList.stream().filter(cardInfo -> (cardInfo.getCardSequence()).equals(moveSequence)).findFirst();
            if (optional.isPresent())
            {
                CSVCardInfo oldCardInfo = optional.get();
                oldCardInfo.setCardSequence(moveSequence);
            }
            if (beforeOptional.isPresent())
            {
                CSVCardInfo oldCardInfo = beforeOptional.get();
                oldCardInfo.setCardSequence(sequence);
            }
            //将实体类按照序号从小到大重新排序
            List<CSVCardInfo> sortedCardList = cardList.stream()
                    .sorted(Comparator.comparingInt(
                            CSVCardInfo::getCardSequence))
                    .collect(Collectors.toList());
            this.getPageCache().put(CARDINFOLISTCACHE, SerializationUtils.toJsonString(sortedCardList));
        }
        catch (Exception exception)
        {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
        // The list is redrawn after the cache update so the cached order is picked up.
        this.getView().updateView(BILLLISTAP);
    }

    /**
     * Handles dialog results. Upload and append return [file URL, file name]; upload also clears
     * card, numeric and append caches so columns rebuild from the file, while append keeps the
     * card list. Card modify returns a map with the new name, old name, type and sequence.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        Object returnData = e.getReturnData();
        if (Objects.nonNull(returnData))
        {
            if (CSVUPLOADCALLBACK.equals(e.getActionId()))
            {
                List<String> returnInfo = (List<String>) e.getReturnData();
                if (Objects.nonNull(returnData) && returnInfo.size() > 0)
                {
                    String fileUrl = returnInfo.get(0);
                    this.getPageCache().put(ATTACHMENTURL, fileUrl);
                    String fileName = returnInfo.get(1);
                    this.getPageCache().put(FILENAMECACHE, fileName);
                    this.getPageCache().remove(NUMFIELDCACHE);
                    this.getPageCache().remove(CARDINFOLISTCACHE);
                    this.getPageCache().remove(CSVAPPENDCACHE);
                    BillList billList = this.getView().getControl(BILLLISTAP);
                    // Clearing the list's entry data before refresh makes it drop rows shown from
                    // the previous file.
                    billList.getContext().getEntryEntityDtos().clear();
                    billList.refresh();
                }
            }
            if (CSVAPPENDCALLBACK.equals(e.getActionId()))
            {
                List<String> returnInfo = (List<String>) e.getReturnData();
                if (Objects.nonNull(returnData) && returnInfo.size() > 0)
                {
                    String fileUrl = returnInfo.get(0);
                    this.getPageCache().put(ATTACHMENTURL, fileUrl);
                    String fileName = returnInfo.get(1);
                    this.getPageCache().put(FILENAMECACHE, fileName);
                    // Append keeps CARDINFOLISTCACHE, so the existing column layout and names are
                    // reused for the merged rows.
                    this.getPageCache().put(CSVAPPENDCACHE, CSVAPPEND);
                    //重新构建数字字段缓存
                    this.getPageCache().remove(NUMFIELDCACHE);
                    BillList billList = this.getView().getControl(BILLLISTAP);
                    billList.getContext().getEntryEntityDtos().clear();
                    billList.refresh();
                }
            }
            else if (CARDMODIFYCLOSECALLBACK.equals(e.getActionId()))
            {
                Map<String, String> returnInfo = (Map<String, String>) e.getReturnData();
                String modifyName = returnInfo.get("modifyname");
                String columName = returnInfo.get("columname");
                String fieldType = returnInfo.get("fieldtype");
                Integer sequence = Integer.parseInt(returnInfo.get(SEQUENCE));
                // Icon row comes from the sequence, e.g. sequence "3" gives row 2.
                Integer index = sequence - 1;

                List<CSVCardInfo> cardInfoList = Lists.newArrayListWithExpectedSize(10);
                //修改卡片展示信息
                String cardInfoListCache = this.getPageCache().get(CARDINFOLISTCACHE);
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try
                {
                    cardInfoList = objectMapper.readValue(cardInfoListCache, objectMapper.getTypeFactory().constructCollectionType(List.class, CSVCardInfo.class));
                }
                catch (Exception exception)
                {
                    LOGGER.error(exception);
                    throw new KDBizException(exception.getMessage());
                }
                // The card is matched by its previous show name; its new name and type replace the
                // cached values.
                Optional<CSVCardInfo> optional = cardInfoList.stream().filter(cardInfo -> cardInfo.getCardShowName().equals(columName)).findFirst();
                if (optional.isPresent())
                {
                    CSVCardInfo oldCardInfo = optional.get();
                    oldCardInfo.setCardShowName(modifyName);
                    oldCardInfo.setCardType(Integer.parseInt(fieldType));
                }
                //替换原有缓存卡片的信息集合
                this.getPageCache().put(CARDINFOLISTCACHE, SerializationUtils.toJsonString(cardInfoList));
                //修改卡片头
                //字段真实名称（动态表表头），用户自定义列名称（CSV卡片展示名称）
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
                // The grid row is located by scanning for the old column name rather than by
                // sequence.
                int trueIndex = 0;
                for (DynamicObject dynamicObject : dynamicObjectCollection)
                {
                    if (dynamicObject.getString(COLUMNNAME).equals(columName))
                    {
                        break;
                    }
                    trueIndex++;
                }
                this.getModel().setValue(COLUMNNAME, modifyName, trueIndex);
                //设置行分组图标
                CardEntry cardEntry = this.getView().getControl("entryentity");
                // "1" shows the number icon and "2" the text icon; any other value leaves the
                // icons unchanged.
                if ("1".equals(fieldType))
                {
                    //字段为数字
                    cardEntry.setChildVisible(false, index, new String[]{TEXTIMAGE});
                    cardEntry.setChildVisible(true, index, new String[]{NUMIMAGE});
                }
                else if ("2".equals(fieldType))
                {
                    //字段为字符
                    cardEntry.setChildVisible(false, index, new String[]{NUMIMAGE});
                    cardEntry.setChildVisible(true, index, new String[]{TEXTIMAGE});
                }

                this.getView().updateView(BILLLISTAP);
            }
        }
    }

    /**
     * 创建列
     *
     * @param key
     * @param caption
     * @return
     */
    private ListColumn createListColumn(String key, String caption, int sequence)
    {
        // Key and list field key are the same so the column binds to the property of that name in
        // the provider's rows; seq sets the column order.
        ListColumn col = new ListColumn();
        //标题名称
        col.setCaption(new LocaleString(caption));
        //字段名称
        col.setKey(key);
        col.setListFieldKey(key);
        col.setSeq(sequence);
        return col;
    }

    private void uploadfile()
    {
        // Opens the upload dialog without an operate parameter; its result arrives through
        // CSVUPLOADCALLBACK, which resets the layout caches.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("far_csv_upload");

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, CSVUPLOADCALLBACK);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

}
