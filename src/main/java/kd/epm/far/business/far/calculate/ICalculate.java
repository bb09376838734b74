package kd.epm.far.business.far.calculate;

import java.util.Map;

/**
 * The calculation of one component of an analysis board from the data of its dataset.
 */
public interface ICalculate {

    /** The component's data: "data" (rows, series points or a value) and what the component shows with it. */
    Map<String, Object> calculate();
}
