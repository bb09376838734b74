package kd.bos.entity.plugin;

/** Host stand-in: marks a plug-in that takes part in an import. */
public interface IImportPlugin {
}
