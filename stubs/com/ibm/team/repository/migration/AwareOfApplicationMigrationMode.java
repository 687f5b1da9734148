package com.ibm.team.repository.migration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/* Stand-in for the Jazz framework's AwareOfApplicationMigrationMode (host absent): marks a task that may run during migration. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AwareOfApplicationMigrationMode {
}
