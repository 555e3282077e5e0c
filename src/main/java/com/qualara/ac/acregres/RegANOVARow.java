package com.qualara.ac.acregres;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * 
 * Object for a row of ANOVA table in the linear regression model.
 * 
 */
public class RegANOVARow implements ACSerializable,
                                                Cloneable
{
    /**
     * 
     * Enum for type of ANOVA row.
     * 
     */
    public enum Type
    {
        /** A row of model. */
        Model,
        /** A row of error. */
        Error,
        /** A row of total. */
        Total;

        /**
         * This yields the same text as name(). The serialized and XML forms depend on these exact
         * strings.
         */
        @Override
        public String toString()
        {
            String type = "Model";
            switch (this)
            {
                case Model:
                    type = "Model";
                    break;
                case Error:
                    type = "Error";
                    break;
                case Total:
                    type = "Total";
                    break;
            }
            return type;
        }

        /**
         * Converts string to enum item.
         * 
         * @param value string of name.
         * @return enum item.
         */
        public static Type fromString(String value)
        {
            Type type = Model;
            if (value.equals("Model"))
            {
                type = Model;
            }
            else if (value.equals("Error"))
            {
                type = Error;
            }
            else if (value.equals("Total"))
            {
                type = Total;
            }
            return type;
        }
    }

    private static final long serialVersionUID = -4280302561671611388L;
    private Type etype = Type.Model;
    /**
     * Unset statistics hold the missing-value marker, so writeXMLElement omits them instead of
     * writing a number.
     */
    private double sumOfSquares = MissingValue.getMissing();
    private double degreeOfFreedom = MissingValue.getMissing();
    private double meanOfSquares = MissingValue.getMissing();
    private double fValue = MissingValue.getMissing();
    private double pValue = MissingValue.getMissing();

    /** Creates an empty object. */
    public RegANOVARow()
    {
    }

    /**
     * Creates an object for a row of ANOVA.
     * 
     * @param etype Type of ANOVA row.
     * @param sumOfSquares {@code double} Sum of squares of a row of ANOVA.
     * @param degreeOfFreedomm {@code double} Degree of freedom of a row of ANOVA.
     */
    public RegANOVARow(Type etype, double sumOfSquares, double degreeOfFreedomm)
    {
        this.setEtype(etype);
        this.setSumOfSquares(sumOfSquares);
        this.setDegreeOfFreedom(degreeOfFreedomm);
    }

    /** @return Type of ANOVA row. */
    public Type getEtype()
    {
        return this.etype;
    }

    /**
     * Sets Type of ANOVA row.
     * 
     * @param etype Type of ANOVA row.
     */
    public void setEtype(Type etype)
    {
        this.etype = etype;
    }

    /** @return {@code double} value of sum of squares of this ANOVA row. */
    public double getSumOfSquares()
    {
        return this.sumOfSquares;
    }

    /**
     * Sets Sum of squares of a row of ANOVA.
     * 
     * @param sumOfSquares {@code double} value for sum of squares of a row of ANOVA.
     */
    public void setSumOfSquares(double sumOfSquares)
    {
        this.sumOfSquares = sumOfSquares;
    }

    /** @return {@code double} value of degree of freedom of a row of ANOVA. */
    public double getDegreeOfFreedom()
    {
        return this.degreeOfFreedom;
    }

    /**
     * Sets Degree of freedom of a row of ANOVA.
     * 
     * @param degreeOfFreedom {@code double} value for degree of freedom of a row of ANOVA.
     */
    public void setDegreeOfFreedom(double degreeOfFreedom)
    {
        this.degreeOfFreedom = degreeOfFreedom;
    }

    /** @return the mean of squares of a row of ANOVA. */
    public double getMeanOfSquares()
    {
        return this.meanOfSquares;
    }

    /** @return the f-value of a row of ANOVA. */
    public double getfValue()
    {
        return this.fValue;
    }

    /** @return the p-value of a row of ANOVA. */
    public double getpValue()
    {
        return this.pValue;
    }

    /** @param meanOfSquares the mean of squares of a row of ANOVA. */
    public void setMeanOfSquares(double meanOfSquares)
    {
        this.meanOfSquares = meanOfSquares;
    }

    /** @param fValue the f-value of a row of ANOVA. */
    public void setfValue(double fValue)
    {
        this.fValue = fValue;
    }

    /** @param pValue the p-value of a row of ANOVA. */
    public void setpValue(double pValue)
    {
        this.pValue = pValue;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // The type is stored as its name and is followed by five doubles. readObject must mirror
        // this exact order.
        ACSerializationUtils.writeString(getEtype().toString(), dataOutput);
        dataOutput.writeDouble(getSumOfSquares());
        dataOutput.writeDouble(getDegreeOfFreedom());
        dataOutput.writeDouble(getMeanOfSquares());
        dataOutput.writeDouble(getfValue());
        dataOutput.writeDouble(getpValue());
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        // An unrecognised stored type is read back as Model and raises no error.
        setEtype(Type.fromString(ACSerializationUtils.readString(dataInput)));
        setSumOfSquares(dataInput.readDouble());
        setDegreeOfFreedom(dataInput.readDouble());
        setMeanOfSquares(dataInput.readDouble());
        setfValue(dataInput.readDouble());
        setpValue(dataInput.readDouble());

        return this;
    }

    @Override
    public RegANOVARow clone()
    {
        try
        {
            // The shallow copy is enough because every field is a primitive or an enum constant.
            return (RegANOVARow) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }

    /** Writes this row as an AnovaRow element, skipping missing values. */
    public void writeXMLElement(XMLStreamWriter xmlWriter) throws XMLStreamException
    {
        xmlWriter.writeStartElement("AnovaRow");
        // The type attribute is always written. Statistics that equal the missing-value marker are
        // left out.
        xmlWriter.writeAttribute("type", this.etype.toString());
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sumOfSquares", this.sumOfSquares);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "degreesOfFreedom", this.degreeOfFreedom);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "meanOfSquares", this.meanOfSquares);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "fValue", this.fValue);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "pValue", this.pValue);
        xmlWriter.writeEndElement();
    }

    @Override
    public String toString()
    {
        return "RegANOVARow [etype=" + this.etype + ", sumOfSquares=" + this.sumOfSquares + ", degreeOfFreedom=" + this.degreeOfFreedom + ", meanOfSquares=" + this.meanOfSquares + ", fValue=" + this.fValue + ", pValue=" + this.pValue + "]";
    }
}
