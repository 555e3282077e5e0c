package com.qualara.ac.acregres;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 
 * Object about ANOVA information of the linear regression model.
 * 
 * @analog MCMATH_NAMESPACE::MCRegANOVA
 * 
 */
@FromCppClass("MCMATH_NAMESPACE::MCRegANOVA")
public class RegANOVA implements ACSerializable,
                                            Cloneable
{
    private static final long serialVersionUID = -7885398399713265958L;

    /**
     * All three rows start as default rows of type Model with missing values. Each type is set
     * only when its setter is called.
     */
    private RegANOVARow model = new RegANOVARow();
    private RegANOVARow error = new RegANOVARow();
    private RegANOVARow total = new RegANOVARow();

    /**
     * Sets the object of ANOVA row of model.
     * 
     * @param sumOfSquares {@code double} contains the value for sum of squares of model row.
     * @param degreeOfFreedom {@code double} contains the value for degree of freedom of model row.
     * @param meanOfSquares {@code double} contains the value for mean of squares of model row.
     * @param fValue {@code double} contains the value for F statistic of model row.
     * @param pValue {@code double} contains the value for p value of model row.
     */
    public void setAnovaRowOfModel(double sumOfSquares,
                                   double degreeOfFreedom,
                                   double meanOfSquares,
                                   double fValue,
                                   double pValue)
    {
        this.model.setEtype(RegANOVARow.Type.Model);
        this.model.setSumOfSquares(sumOfSquares);
        this.model.setDegreeOfFreedom(degreeOfFreedom);
        this.model.setMeanOfSquares(meanOfSquares);
        this.model.setfValue(fValue);
        this.model.setpValue(pValue);
    }

    /** @return the object of ANOVA row of model. */
    public RegANOVARow getANOVARowOfModel()
    {
        return this.model;
    }

    /**
     * Sets the object of ANOVA row of error.
     * 
     * @param sumOfSquares {@code double} contains the value for sum of squares of error row.
     * @param degreeOfFreedom {@code double} contains the value for degree of freedom of error row.
     * @param meanOfSquares {@code double} contains the value for mean of squares of error row.
     */
    public void setAnovaRowOfError(double sumOfSquares,
                                   double degreeOfFreedom,
                                   double meanOfSquares)
    {
        this.error.setEtype(RegANOVARow.Type.Error);
        this.error.setSumOfSquares(sumOfSquares);
        this.error.setDegreeOfFreedom(degreeOfFreedom);
        this.error.setMeanOfSquares(meanOfSquares);
    }

    /** @return the object for ANOVA row of error. */
    public RegANOVARow getANOVARowOfError()
    {
        return this.error;
    }

    /**
     * Sets the object of ANOVA row of total.
     * 
     * @param sumOfSquares {@code double} contains the value for sum of squares of total row.
     * @param degreeOfFreedom {@code double} contains the value for degree of freedom of total row.
     */
    public void setAnovaRowOfTotal(double sumOfSquares, double degreeOfFreedom)
    {
        this.total.setEtype(RegANOVARow.Type.Total);
        this.total.setSumOfSquares(sumOfSquares);
        this.total.setDegreeOfFreedom(degreeOfFreedom);
    }

    /** @return the object of ANOVA row of total. */
    public RegANOVARow getANOVARowOfTotal()
    {
        return this.total;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // The order model, error, total is the wire format, and readObject must read in the same
        // order.
        this.model.writeObject(dataOutput);
        this.error.writeObject(dataOutput);
        this.total.writeObject(dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        // Fresh rows replace the fields, so earlier references obtained through the getters no
        // longer reflect this object.
        this.model = (RegANOVARow) new RegANOVARow().readObject(dataInput);
        this.error = (RegANOVARow) new RegANOVARow().readObject(dataInput);
        this.total = (RegANOVARow) new RegANOVARow().readObject(dataInput);

        return this;
    }

    @Override
    public RegANOVA clone()
    {
        try
        {
            // Rows are cloned so the copy shares no mutable row with the original.
            final RegANOVA newObj = (RegANOVA) super.clone();
            newObj.model = this.model != null ? this.model.clone() : null;
            newObj.error = this.error != null ? this.error.clone() : null;
            newObj.total = this.total != null ? this.total.clone() : null;
            return newObj;
        }
        catch (CloneNotSupportedException e)
        {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }

    @Override
    public String toString()
    {
        return "RegANOVA [model=" + this.model + ", error=" + this.error + ", total=" + this.total + "]";
    }
}
