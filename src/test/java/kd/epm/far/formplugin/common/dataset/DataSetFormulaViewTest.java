/*
 * Checks the general-formula dialog of a report-model multi-row dataset: it shows a quoted
 * six-part formula built from the cascader filter, and it stays open with a tip when confirmed
 * with quotes that do not pair.
 */
package kd.epm.far.formplugin.common.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public class DataSetFormulaViewTest extends DatasetDesignerBase {

    @Test
    public void showsTheEditablePartOfTheFormulaAndRefusesABrokenOne() {
        srcType = "RPT";
        model();
        multiRow();
        FormView formula = formula(openQuery(openList()));

        assertEquals("\"\", \"\", \"E\", \"\", \"1\", \"\"",
                formula.getModel().getValue("formula_tag"));

        // The new value holds three quote marks, so they cannot all pair up.
        Host.setValue(formula, "formula_tag", "\"fmoney\",\"E");
        Host.click(formula, "btnok");
        assertEquals("tip: 公式的引号不成对。", last(formula));
        assertFalse(formula.isClosed());
    }
}
