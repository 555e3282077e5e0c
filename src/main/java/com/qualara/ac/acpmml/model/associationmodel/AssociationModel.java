package com.qualara.ac.acpmml.model.associationmodel;

import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML AssociationModel: its rules, each an antecedent and a consequent item set with support,
 * confidence and lift. It has no record scoring of its own.
 */
public class AssociationModel extends BaseModel {

	/** A PMML AssociationRule with its item sets' items. */
	public static class AssociationRule {
		private final List<String> antecedent;
		private final List<String> consequent;
		private final double support;
		private final double confidence;
		private final double lift;

		public AssociationRule(List<String> antecedent, List<String> consequent, double support, double confidence, double lift) {
			this.antecedent = antecedent;
			this.consequent = consequent;
			this.support = support;
			this.confidence = confidence;
			this.lift = lift;
		}

		public List<String> getAntecedent() { return antecedent; }
		public List<String> getConsequent() { return consequent; }
		public double getSupport() { return support; }
		public double getConfidence() { return confidence; }
		public double getLift() { return lift; }
	}

	private final List<AssociationRule> associationsRuleList = new ArrayList<AssociationRule>();

	public AssociationModel(ScoreModel parent) {
		super(parent);
	}

	public List<AssociationRule> getAssociationsRuleList() {
		return associationsRuleList;
	}

	@Override
	public ModelType getType() {
		return ModelType.AssociationModel;
	}

	@Override
	public String getSubType() {
		return "ASSOC";
	}
}
