/*
 * Two login modes as plain constants, with no string value attached.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * How a Portfolio server is reached: with an API key, or with a user name and password.
 */
public enum PortfolioLoginType {

	API,
	USER,
	;
}
