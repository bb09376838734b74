/*
 * A plain serializable bean: each getter and setter reads or writes its field unchanged, with no
 * checks. Nulls pass through, and the Integer fields stay null until they are set.
 */
package kd.epm.far.business.common.dataset.calculate.dto;

import java.io.Serializable;

/**
 * A column (card) of an uploaded CSV file (the "data" JSON of far_csv_baseinfo): its name in the
 * file, the name shown, the type (1 number, 2 text), its order, its place in the file and the
 * far_csv_entity field that holds it (textfield, textfield1, ...).
 */
public class CSVCardInfo implements Serializable {

    /**
     * The fixed serialVersionUID lets stored or sent instances deserialize as long as the fields
     * stay compatible; changing it would reject instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    private String cardTureName;
    private String cardShowName;
    /**
     * The type is an Integer, so an unset type is null rather than 0, and callers must check for
     * null before unboxing it.
     */
    private Integer cardType;
    private Integer cardSequence;
    private Integer cardIndex;
    private String tableNumber;

    public String getCardTureName() {
        return cardTureName;
    }

    public void setCardTureName(String cardTureName) {
        this.cardTureName = cardTureName;
    }

    public String getCardShowName() {
        return cardShowName;
    }

    public void setCardShowName(String cardShowName) {
        this.cardShowName = cardShowName;
    }

    public Integer getCardType() {
        return cardType;
    }

    public void setCardType(Integer cardType) {
        this.cardType = cardType;
    }

    public Integer getCardSequence() {
        return cardSequence;
    }

    public void setCardSequence(Integer cardSequence) {
        this.cardSequence = cardSequence;
    }

    public Integer getCardIndex() {
        return cardIndex;
    }

    public void setCardIndex(Integer cardIndex) {
        this.cardIndex = cardIndex;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }
}
