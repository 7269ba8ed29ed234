package kd.bos.metadata.dao;

/** Stand-in for the platform. */
public enum MetaCategory {
	Form, Entity
}
