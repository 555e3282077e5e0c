package com.ibm.spss.ml.classificationandregression.tree.cart.common

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types._
import com.ibm.spss.ml.attribute._

private[cart] object DataFrameImplicits {

  /**
   *  Extension method for extending functionality of data frame
   */
  implicit class DataFrameOperationImplicits(dataSet: DataFrame) {

    /**
     *  Setup level of all fields that are still left undefined
     */
    def setDefaultMeasureLevel() = {
      // Only fields whose metadata reads back as UnresolvedAttribute count as undefined; fields
      // that already carry a level keep it.
      val unDefined = dataSet.schema.fields.map(f => f.name -> Attribute.fromStructField(f)).
        map(att => att._1 -> (UnresolvedAttribute == att._2)).filter(_._2).map(_._1)

      // Matching is by name, so if several fields share a name and any one of them is undefined,
      // all of them get the type default. The metadata is assigned into the schema's field array;
      // the method returns Unit and builds no new DataFrame.
      dataSet.schema.fields.zipWithIndex.filter(x => unDefined.contains(x._1.name)).
        map(u => u._2 -> attributeFromType(u._1.dataType).withName(u._1.name)).
        foreach(u => dataSet.schema.fields(u._1) = dataSet.schema.fields(u._1).copy(metadata = u._2.toMetadata))
    }

    /**
     *  Setup all fields with nominal level
     */
    def setAllNominal() = dataSet.setNominalFields(dataSet.schema.fieldNames)

    /**
     *  Setup the named field with nominal level
     */
    def setNominalField(name: String) = dataSet.setNominalFields(Array(name))

    /*
     * Setup all fields with ordinal level
     */
    def setAllOrdinal() = dataSet.setOrdinalFields(dataSet.schema.fieldNames)

    /**
     * Setup the named field with ordinal level
     */
    def setOrdinalField(name: String) = dataSet.setOrdinalFields(Array(name))

    /**
     *  Setup all fields with continuous level
     */
    def setAllContinuous() = dataSet.setContinuousFields(dataSet.schema.fieldNames)

    /**
     *  Setup the named field with continuous level
     */
    def setContinuousField(name: String) = dataSet.setContinuousFields(Array(name))

    /**
     *  Setup the named fields with continuous level
     */
    def setContinuousFields(names: Array[String]) = dataSet.schema.fields.zipWithIndex.filter(x => names.contains(x._1.name)).
      map(u => u._2 -> NumericAttribute.defaultAttr.withName(u._1.name)).
      foreach(u =>
        u._1 match {
          // Only numeric columns take the continuous level; any other named column is skipped
          // without error and keeps its metadata.
          case idx if (dataSet.schema.fields(u._1).dataType.isInstanceOf[NumericType]) =>
            dataSet.schema.fields(u._1) = dataSet.schema.fields(u._1).copy(metadata = u._2.toMetadata)
          // A name that matches no numeric field changes nothing.
          case _ =>
        })

    /**
     *  Setup binary field
     */
    def setBinaryFields(name: String, negativeValue: String, positiveValue: String) = dataSet.schema.fields.zipWithIndex.filter(x => name == x._1.name).
      map(u => u._2 -> BinaryAttribute.defaultAttr.withName(u._1.name).withValues(negativeValue, positiveValue)).
      foreach(u => dataSet.schema.fields(u._1) = dataSet.schema.fields(u._1).copy(metadata = u._2.toMetadata))

    /**
     *  Setup all fields that match the filter with nominal level
     */
    def setNominalFilter(f: StructField => Boolean) = {
      // The filter only picks names, so every field sharing a picked name is updated, not only the
      // one that matched.
      val names = dataSet.schema.fields.filter(f).map(x => x.name)
      setNominalFields(names)
    }

    /**
     * Setup the named fields with nominal level
     */
    def setNominalFields(names: Array[String]) = dataSet.schema.fields.zipWithIndex.filter(x => names.contains(x._1.name)).
      map(u => u._2 -> NominalAttribute.defaultAttr.withName(u._1.name)).
      foreach(u => dataSet.schema.fields(u._1) = dataSet.schema.fields(u._1).copy(metadata = u._2.toMetadata))

    /**
     *  Setup all fields that match the filter with ordinal level
     */
    def setOrdinalFilter(f: StructField => Boolean) = {
      val names = dataSet.schema.fields.filter(f).map(x => x.name)
      setOrdinalFields(names)
    }

    /*
     * Setup the named fields with ordinal level
     */
    def setOrdinalFields(names: Array[String]) = dataSet.schema.fields.zipWithIndex.filter(x => names.contains(x._1.name)).
      map(u => u._2 -> NominalAttribute.defaultAttr.withName(u._1.name).withOrdinal).
      foreach(u => dataSet.schema.fields(u._1) = dataSet.schema.fields(u._1).copy(metadata = u._2.toMetadata))

    /**
     *  Setup all fields that match the filter with continuous level
     */
    def setContinuousFilter(f: StructField => Boolean) = {
      // Non-numeric fields picked by the filter are still dropped by setContinuousFields.
      val names = dataSet.schema.fields.filter(f).map(x => x.name)
      setContinuousFields(names)
    }

    /**
     *  Get the attributes of all fields, keyed by field name.
     */
    def getAttributes() = dataSet.schema.fields.map(x => x.name -> Attribute.fromStructField(x)).toMap

  }

  /**
   *  Default attribute for a data type
   */
  def attributeFromType(dataType: DataType): Attribute = {
    // Strings become nominal, binary and boolean columns become binary, and every other type,
    // dates and timestamps included, falls through to numeric.
    dataType match {
      case x if StringType == x => NominalAttribute.defaultAttr
      case x if BinaryType == x => BinaryAttribute.defaultAttr
      case x if BooleanType == x => BinaryAttribute.defaultAttr
      case _ => NumericAttribute.defaultAttr
    }
  }
}
