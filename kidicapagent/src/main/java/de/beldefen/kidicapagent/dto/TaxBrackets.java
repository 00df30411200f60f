/*
 * Six constants, each carrying its fiscal code number from 1 to 6, read through
 * getNumberFiscalCode.
 */
package de.beldefen.kidicapagent.dto;

public enum TaxBrackets {
    FISCAL_CODE_ONE(1),
    FISCAL_CODE_TWO(2),
    FISCAL_CODE_THREE(3),
    FISCAL_CODE_FOUR(4),
    FISCAL_CODE_FIVE(5),
    FISCAL_CODE_SIX(6);

    private int numberFiscalCode;

    private TaxBrackets(int numberFiscalCode) {this.numberFiscalCode = numberFiscalCode;}

    public int getNumberFiscalCode() {return numberFiscalCode;}
}
