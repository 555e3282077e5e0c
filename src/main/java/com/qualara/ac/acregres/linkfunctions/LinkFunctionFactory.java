package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acregres.LinkFunctionType;

/**
 * Creates link functions by type.
 */
public class LinkFunctionFactory {

	/**
	 * @param type the link type
	 * @param param the power of the power and odds-power links, or k of the negative binomial link
	 * @return the link function
	 */
	public static LinkFunction createLinkFunction(LinkFunctionType type, double param) {
		return new LinkFunction(type, param);
	}
}
