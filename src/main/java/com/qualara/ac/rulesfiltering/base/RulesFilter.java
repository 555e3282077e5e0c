package com.qualara.ac.rulesfiltering.base;

import com.qualara.ac.acpmml.model.associationmodel.AssociationModel;
import com.qualara.ac.acpmml.model.associationmodel.AssociationModel.AssociationRule;
import com.qualara.ac.rulesfiltering.output.MiniStatXMLStatistics;
import com.qualara.ac.rulesfiltering.settings.RulesFilteringSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the rules of an association model that reach the lowest support, confidence and lift, the
 * best of them by the rule criterion, up to the largest number of rules. A rule without a lift
 * passes the lift threshold.
 */
public class RulesFilter {

	private final AssociationModel model;
	private final RulesFilteringSettings settings;
	private int nRulesBefore = 0;

	public RulesFilter(AssociationModel model, RulesFilteringSettings settings) {
		this.model = model;
		this.settings = settings;
	}

	public void filter() {
		List<AssociationRule> rules = model.getAssociationsRuleList();
		nRulesBefore = rules.size();
		List<AssociationRule> kept = new ArrayList<AssociationRule>();
		for (AssociationRule r : rules) {
			if (r.getSupport() >= settings.getMinSupport() && r.getConfidence() >= settings.getMinConfidence()
					&& !(r.getLift() < settings.getMinLift())) {
				kept.add(r);
			}
		}
		final String criterion = settings.getRuleCriterion();
		Collections.sort(kept, new Comparator<AssociationRule>() {
			@Override
			public int compare(AssociationRule a, AssociationRule b) {
				return Double.compare(measure(b, criterion), measure(a, criterion));
			}
		});
		rules.clear();
		rules.addAll(kept.subList(0, Math.min(kept.size(), settings.getMaxNRules())));
	}

	private static double measure(AssociationRule rule, String criterion) {
		if ("Support".equals(criterion)) {
			return rule.getSupport();
		}
		if ("Lift".equals(criterion)) {
			return rule.getLift();
		}
		return rule.getConfidence();
	}

	public AssociationModel getAssociationModel() {
		return model;
	}

	/**
	 * @return the number of rules before and after filtering, with the ranges of the measures of
	 *         the rules kept
	 */
	public MiniStatXMLStatistics getStatisticForMiniStatXML() {
		return new MiniStatXMLStatistics(nRulesBefore, model.getAssociationsRuleList());
	}
}
