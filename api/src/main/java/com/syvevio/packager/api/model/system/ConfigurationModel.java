/*
 * Configuration as a string-keyed map of arbitrary values, with HashMap behaviour.
 */
package com.syvevio.packager.api.model.system;

import java.util.HashMap;

public class ConfigurationModel extends HashMap<String, Object> {}
