/*
 * Side environments a panel may use; GaiInitConfig falls back to MAIN.
 */
package kd.epm.far.formplugin.faranalysis.ai.service;

public enum SIDEENV {
    PLAYGROUND,
    MAIN,
    BOS
}
