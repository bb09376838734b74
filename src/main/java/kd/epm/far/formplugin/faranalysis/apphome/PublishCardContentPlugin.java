/*
 * Binds a home page card to one piece of content from a chosen model. Each card type has its own
 * content field; registerListener hooks all of them so beforeF7Select can limit every lookup to
 * the selected model. On OK, click checks the choice, loads or creates the card's
 * far_moduleandcard row, fills only the chosen type's field and clears the others, saves it, and
 * returns the ids to the parent.
 */
package kd.epm.far.formplugin.faranalysis.apphome;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.far.enums.CardType;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 首页卡片发布配置：为卡片（card）选择体系及内容（组件、我的分析或主题分析），保存卡片关联（far_moduleandcard），
 * 返回 {dmmodel, cardid, 内容类型: 内容id} 后关闭。
 */
public class PublishCardContentPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
    private static final String MODEL = "model";
    private static final String CARDTYPE = "cardtype";
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        // One listener per card type, so every CardType value needs a matching field, named by
        // getContentField, on the form.
        for (CardType type : CardType.values()) {
            ((BasedataEdit) this.getControl(getContentField(type.getType()))).addBeforeF7SelectListener(this);
        }
    }

    /**
     * 内容只能从所选体系中选择
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        // Without a model there is nothing to filter by, so the lookup is cancelled rather than
        // opened unfiltered.
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "PublishCardContentPlugin_0", "epm-far-formplugin"));
            evt.setCancel(true);
            return;
        }
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter(MODEL, "=", model.getPkValue()));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!BTNOK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        String cardType = (String) this.getModel().getValue(CARDTYPE);
        // With no card type chosen there is no content field to read, so content stays null and
        // the check below stops the save.
        DynamicObject content = cardType == null ? null : (DynamicObject) this.getModel().getValue(getContentField(cardType));
        if (model == null || content == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系和卡片内容。", "PublishCardContentPlugin_1", "epm-far-formplugin"));
            return;
        }
        // The card id comes from the caller's custom parameter and keys both the lookup and any
        // new row.
        Long cardId = this.getFormCustomParam("card");
        // 一张卡片只关联一项内容，重新配置时覆盖原关联
        DynamicObject link = BusinessDataServiceHelper.loadSingle("far_moduleandcard", "id,card,cardtype,model,modulerepository,myanalysis,thematicanalysis",
                new QFilter[]{new QFilter("card", "=", cardId)});
        if (link == null) {
            link = BusinessDataServiceHelper.newDynamicObject("far_moduleandcard");
            link.set("card", cardId);
        }
        link.set(CARDTYPE, cardType);
        link.set(MODEL, model.getPkValue());
        // Clearing the other types' fields leaves exactly one content filled, e.g. a card switched
        // from a module to another type loses its modulerepository value.
        for (CardType type : CardType.values()) {
            String field = getContentField(type.getType());
            link.set(field, type.getType().equals(cardType) ? content.getPkValue() : null);
        }
        SaveServiceHelper.save(new DynamicObject[]{link});
        Map<String, Long> result = new HashMap<>(3);
        result.put("dmmodel", (Long) model.getPkValue());
        result.put("cardid", cardId);
        // The content id is keyed by the card type code itself, so the parent finds it under the
        // type that was chosen.
        result.put(cardType, (Long) content.getPkValue());
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * 内容类型对应的字段（与 far_moduleandcard 相同）
     */
    private static String getContentField(String cardType) {
        // Only the module type maps to a differently named field; for every other type the type
        // code is the field name.
        return CardType.MODULE.getType().equals(cardType) ? "modulerepository" : cardType;
    }
}
