package kd.epm.far.formplugin.common.base.plugin;

/**
 * 分类编辑插件基类
 */
public class AbstractCategoryPlugin extends AbstractBaseFormPlugin {
}
