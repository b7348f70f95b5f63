package com.torrelin.griplink.impl.toolbar.state;

/**
 * Bottom line model (last-known values + derived UI-ready fields).
 */
public final class BottomLineModel
{
    /** State text shown in the bottom line. */
    public String stateLabel;

    /** First value line: description, unit and value. */
    public String firstDescr;
    public String firstUnit;
    public Double firstValue;

    /** Whether the condition value is valid. */
    public boolean conditionValid;

    /** Condition percentage. */
    public Double conditionPct;

    /** Defensive copy (prevents accidental shared mutation across UI cycles). */
    public BottomLineModel copy()
    {
        // Fields are copied by reference; String and Double cannot be mutated, so edits to one
        // copy's fields never reach the other.
        BottomLineModel b = new BottomLineModel();
        b.stateLabel = stateLabel;
        b.firstDescr = firstDescr;
        b.firstUnit  = firstUnit;
        b.firstValue = firstValue;
        b.conditionValid = conditionValid;
        b.conditionPct   = conditionPct;
        return b;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof BottomLineModel)) return false;
        BottomLineModel other = (BottomLineModel) o;

        // Double fields compare with Double.equals, so NaN matches NaN while 0.0 and -0.0 differ.
        return conditionValid == other.conditionValid
                && eq(stateLabel, other.stateLabel)
                && eq(firstDescr, other.firstDescr)
                && eq(firstUnit,  other.firstUnit)
                && eq(firstValue, other.firstValue)
                && eq(conditionPct, other.conditionPct);
    }

    private static boolean eq(Object a, Object b)
    {
        // Null matches only null.
        return (a == null) ? (b == null) : a.equals(b);
    }
}
