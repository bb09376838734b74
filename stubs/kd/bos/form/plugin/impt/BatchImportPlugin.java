package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Store;

/**
 * Host stand-in: the base of an import plug-in. The import start form hands it the import
 * (setContext) and runs importData: the rows of the file go to save in batches; save returns one
 * result per row it kept ({"index", "success", "message"}, index into the batch as save left it),
 * and the failed ones are logged against their row numbers.
 */
public abstract class BatchImportPlugin {
    protected RequestContext rc;
    protected ImportContext ctx;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.rc = rc;
        this.ctx = ctx;
        return this;
    }

    /** The fields an override import may match the stored rows on: the fields of the bill. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : Store.type(ctx.getBillFormId()).getProperties()) {
            items.add(new ComboItem(new LocaleString(p.getName()), p.getName()));
        }
        return items;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected abstract ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger);

    @SuppressWarnings("unchecked")
    protected void importData() {
        List<JSONObject> rows = ctx.getRows();
        ImportLogger logger = ctx.getLogger();
        for (int from = 0; from < rows.size(); from += getBatchImportSize()) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = from; i < Math.min(rows.size(), from + getBatchImportSize()); i++) {
                batch.add(new ImportBillData(rows.get(i), i + 1));
            }
            ApiResult result = save(batch, logger);
            for (Map<String, Object> row : (List<Map<String, Object>>) result.getData()) {
                if (Boolean.TRUE.equals(row.get("success"))) {
                    logger.imported();
                } else {
                    logger.log(batch.get((Integer) row.get("index")).getStartIndex(), (String) row.get("message")).fail();
                }
            }
        }
    }
}
