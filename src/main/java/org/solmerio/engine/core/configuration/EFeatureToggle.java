package org.solmerio.engine.core.configuration;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.Arrays;
import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.system.SystemProperties;
import org.jetbrains.annotations.TestOnly;

/**
 * List of all feature toggles in Melnevo. Each feature toggle is identified by the name of a system property.
 * <p>
 * <b>Warning:</b> Feature toggles are a tool to mark and maintain feature flags during development or migration periods.
 * Before activating them, please make sure you really know what you are doing. They may cause data corruption or render
 * Melnevo unusable.
 * <p>
 * To use a feature toggle, add a JVM parameter
 * <br/>
 * <code>
 * 	-D&lt;id&gt;=true
 * </code>
 */
@ExportToTypeScript
public enum EFeatureToggle {

	/** Placeholder toggle with an empty id. */
	@Hidden NONE(""),

	/**
	 * Toggles visibility of all widgets that are related to code usage information.
	 */
	CODE_USAGE_WIDGET("com.melnevo.feature-toggle.code-usage-widget"),

	/**
	 * Toggles visibility of the coverable volume coverage filters.
	 */
	BMW_COVERABLE_VOLUME_FILTER("bmw.melnevo.feature-toggle.coverable-volume-filter"),

	/**
	 * Disables the memory check on startup and hides all components related to monitoring heap memory usage.
	 */
	DISABLE_MEMORY_CHECK("com.melnevo.disable-memory-check"),

	/**
	 * Disable the commit chart widget in the dashboard.
	 */
	DISABLE_COMMIT_CHART_WIDGET("com.melnevo.feature-toggle.disable-commit-chart-widget"),

	/**
	 * Enables computation of coverage per file based on coverable lines in imported coverage reports.
	 */
	USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS(
			"com.melnevo.feature-toggle.use-coverable-lines-from-coverage-reports"),

	/**
	 * Skips class attributes in coverage reports during coverage computation.
	 */
	SKIP_CLASS_ATTRIBUTES_FOR_COVERAGE("com.melnevo.feature-toggle.skip-class-attributes-for-coverage"),

	/**
	 * Developer mode for Melnevo.
	 */
	ENABLE_DEV_MODE("com.melnevo.dev-mode"),
	/**
	 * Disables the UI dev server mode that is otherwise assumed in {@link #ENABLE_DEV_MODE}. Together with
	 * {@link #ENABLE_DEV_MODE}, the backend runs in UI test server mode.
	 */
	DISABLE_UI_DEV_SERVER_MODE("com.melnevo.ui-dev-server-mode"),

	/**
	 * Disables Simulink specific dependency analysis.
	 */
	DISABLE_SIMULINK_DEPENDENCY_EXTRACTION("com.melnevo.simulink.dependency-extracion.disable"),

	/**
	 * Allows administrators to set a name for the current instance. The name will be shown in the header of Melnevo
	 * UI.
	 */
	INSTANCE_LABEL_OPTION_VISIBLE("com.melnevo.instance-label-option.visible"),

	/**
	 * By default, we will create some Analysis Profiles if there are none present in the workspace. Disables this
	 */
	DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION("com.melnevo.feature-toggle.disable-default-analysis-profiles-creation"),

	/**
	 * Disables the warning on an unsafe admin user.
	 */
	NO_WARN_ON_UNSAFE_ADMIN_USER("com.melnevo.feature-toggle.no-warn-on-unsafe-admin-user"),

	/**
	 * Enable the new Model Advisor report item, which analyzes the model structure of Simulink projects in Melnevo.
	 */
	ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM("com.melnevo.feature-toggle.enable-nordex-model-advisor-report-item"),

	/**
	 * Enables a more in depth logging of job scheduling and graph partition creation of the JobEngine.
	 */
	ENABLE_LOG_PERFORMANCE_DETAILS("com.melnevo.log_performance_details"),

	/**
	 * Enables a more in depth logging of scheduling job graphs.
	 */
	ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS("com.melnevo.log_scheduler_performance_details"),
	/**
	 * Enables the automatic garbage collection of git.
	 */
	ENABLE_GIT_AUTO_GC("com.melnevo.experimental.git-auto-gc"),

	/**
	 * Enables customer-specific features.
	 */
	@Hidden
	ENABLE_APPLE_SPECIFIC_FEATURES("com.melnevo.customers.enable-apple-features"),

	/**
	 * Enables the test mode.
	 */
	ENABLE_TEST_MODE("com.melnevo.test-mode"),

	/**
	 * Cleanup all orphaned database entries.
	 */
	CLEANUP_ORPHANED_DATABASE_ENTIRES("com.melnevo.cleanup-database"),

	/**
	 * Toggle all basic persistence maintenance e.g. ensural, flushs, etc. off.
	 */
	DISABLE_PERSISTENCE_MAINTENANCE_TRIGGER("com.melnevo.disable-persistence-maintenance"),

	/**
	 * Maximum number of changed files for patch sets from Gerrit to be considered.
	 */
	GERRIT_PATCHSET_MAX_FILES_CHANGED_FILTER_COUNT("com.melnevo.gerrit.patchset-max-files"),

	/**
	 * Disables the check for dead connectors.
	 */
	DISABLE_DEAD_CONNECTOR_CHECK("com.melnevo.disable-dead-connector-check"),

	/**
	 * If enabled, jgit will use preemptive basic authentication for cloning/pulling repositories.
	 */
	ENABLE_PREEMPTIVE_GIT_BASIC_AUTH("com.melnevo.enable-preemptive-git-basic-auth"),

	/**
	 * Disable test case extraction for all upload formats.
	 */
	DISABLE_TEST_CASE_EXTRACTION("com.melnevo.disable-test-case-extraction"),

	/**
	 * Enables automatic import of LDAP groups.
	 */
	ENABLE_LDAP_GROUP_AUTO_IMPORT("com.melnevo.enable-ldap-group-auto-import"),

	/**
	 * Enables scheduler store overlap debugging.
	 */
	ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG("com.melnevo.scheduler-store-overlap-debug"),

	/**
	 * Disable truncation of logs uploads from worker nodes
	 */
	DISABLE_WORKER_LOG_TRUNCATION("com.melnevo.disable-worker-log-truncation"),

	/**
	 * Always process all data in an external upload, regardless of whether it leaves anything to be done for the
	 * current commit.
	 */
	FORCE_FULL_EXTERNAL_UPLOAD_DELTA("com.melnevo.external-uploads.enable-full-delta"),

	/**
	 * Disables the display of the system version in the UI
	 */
	DISABLE_VERSION_DISPLAY("com.melnevo.feature-toggle.disable-version-display"),

	/**
	 * Disables the file system connector.
	 */
	DISABLE_FILE_SYSTEM_CONNECTOR("com.melnevo.feature-toggle.disable-file-system-connector"),

	/**
	 * Show hidden languages in the UI.
	 */
	SHOW_HIDDEN_LANGUAGES("com.melnevo.feature-toggle.show-hidden-languages"),

	/**
	 * Disable clang-tidy uploads from handling reparses when new headers are present
	 */
	CPP_DISABLE_REPARSE_ON_HEADER_CHANGE("com.melnevo.experimental.cpp-disable-reparse-on-header-change"),

	/**
	 * Disables the automatic pre-commit analysis.
	 */
	PRECOMMIT3_DISABLED("com.melnevo.diable_automatic_precommit_analysis"),

	/**
	 * Disables auto repairing backup on import
	 */
	DISABLE_AUTO_REPAIR_INCONSISTENT_COMMITS_ON_BACKUP_IMPORT(
			"com.melnevo.index.backup.disable-auto-repair-backup-on-import"),

	/**
	 * Disables merging of coverage across multiple uploads for the same data partition.
	 */
	DISABLE_COVERAGE_MERGING("com.melnevo.disable-coverage-merging"),

	/** Prefixes all finding descriptions of custom findings with their origin. */
	PREFIX_CUSTOM_FINDING_DESCRIPTION("com.melnevo.feature-toggle.prefix-custom-finding-description"),

	/**
	 * Enable independent SonarLint analysis apart from external uploads
	 */
	ENABLE_INDEPENDENT_SONAR_LINT_ANALYSIS("com.melnevo.enable-independent-sonar-lint-analysis"),

	/**
	 * Enable outsourced clang-tidy analysis.
	 */
	ENABLE_OUTSOURCED_CLANG_TIDY_ANALYSIS("com.melnevo.enable-outsourced-clang-tidy-analysis"),

	/**
	 * Disable control-flow parsing for Bullseye coverage files.
	 */
	DISABLE_BULLSEYE_CONTROL_FLOW_PARSING("com.melnevo.disable-bullseye-control-flow-parsing"),

	/**
	 * Disable the fallback generation of Bullseye coverage.
	 */
	DISABLE_BULLSEYE_COVERAGE_FALLBACK("com.melnevo.disable-bullseye-coverage-fallback"),

	/** Toggle for developing and showing audit features in the user interface */
	@Hidden
	AUDIT_FEATURES("com.melnevo.audit-features"),

	/** Enable the thorough authentication check support for SVN. */
	SVN_THOROUGH_AUTH_CHECK_SUPPORT("com.melnevo.enable-svn-thorough-auth-check-support"),

	/**
	 * This enables the project creation wizard. Also enabled in {@link #ENABLE_DEV_MODE}.
	 */
	ENABLE_PROJECT_WIZARD("com.melnevo.project_wizard.enabled") {
		// This override applies to this constant only, so callers of isEnabled get the combined
		// result while getId still returns this constant's own key.
		@Override
		public boolean isEnabled() {
			// Dev mode turns this toggle on whatever its own property says. Setting the property
			// to false does not disable it while ENABLE_DEV_MODE is on.
			return super.isEnabled() || ENABLE_DEV_MODE.isEnabled();
		}
	},

	/**
	 * Enables AI support.
	 */
	AI_SUPPORT("com.melnevo.ai-support.enabled"),

	/**
	 * Whether Melnevo should, on startup, check the availability of all analysis tools.
	 */
	@Hidden
	CHECK_AVAILABILITY_OF_ALL_TOOLS_ON_STARTUP("com.melnevo.check-availability-of-all-tools"),

	/**
	 * Enables the endpoints of the legacy REST API.
	 */
	ENABLE_LEGACY_API("com.melnevo.legacy-api.enabled"),

	/**
	 * Enables any endpoints that are marked as {@link org.solmerio.engine.service.base_api.annotation.Deprecated}.
	 */
	ENABLE_DEPRECATED_API("com.melnevo.deprecated-api.enabled"),

	/**
	 * Enables the portfolio overview that shows the findings and metric changes within all projects in an instance
	 */
	PORTFOLIO_OVERVIEW("com.melnevo.portfolio.overview.enabled"),

	/**
	 * Enables the security view that shows security findings and their current audit status.
	 */
	SECURITY_VIEW("com.melnevo.security-view.enabled"),

	/**
	 * Allow export of security view findings to ServiceNow.
	 */
	SECURITY_VIEW_SERVICE_NOW_EXPORT("com.melnevo.security-view.service-now.export.enabled"),

	/**
	 * Toggles if the custom metric was generated with a build script that generates two or five digit float numbers
	 */
	BMW_BUILD_SCRIPT_COMPATIBILITY_MODE("com.melnevo.bmw.build-script-compatibility"),

	/**
	 * Enables a notification on merge requests if a scheduled analysis for their branch is in progress.
	 */
	ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION(
			"com.melnevo.merge-request-analysis-in-progress-notification.enabled"),

	/**
	 * Allows for the GitLab Metrics Badge to be generated for branches with the color, value and label for a configured
	 * metric.
	 */
	ENABLE_GITLAB_METRIC_BADGES("com.melnevo.gitlab-metric-badges.enabled"),

	/**
	 * Enables the GitLab panel for creating a new project. Also enabled in {@link #ENABLE_DEV_MODE}.
	 */
	ENABLE_GITLAB_PROJECT_CREATION_WIZARD("com.melnevo.gitlab-project-creation-wizard.enabled") {
		@Override
		public boolean isEnabled() {
			// The same rule as ENABLE_PROJECT_WIZARD applies: this is true when either this
			// property or ENABLE_DEV_MODE is enabled, so it cannot be forced off in dev mode.
			return super.isEnabled() || ENABLE_DEV_MODE.isEnabled();
		}
	},

	/**
	 * Metrics with a zero or empty value get no badge at all.
	 */
	HIDE_METRIC_BADGES_WITH_ZERO_OR_NA("com.melnevo.merge-requests.metrics.hide-zero-or-na"),

	/**
	 * Enables filtering of binary size element findings.
	 */
	ENABLE_BINARY_SIZE_ELEMENT_FINDINGS_FILTERING("com.melnevo.enable-binary-size-element-finding-filtering"),

	/**
	 * Allows deleting partitions without any upload on external storages.
	 */
	ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE(
			"com.melnevo.enable-delete-partitions-storage-backend"),

	/**
	 * Enable the indexing of test implementations for test selection.
	 */
	INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION("com.melnevo.test-selection.index-test-implementations"),

	/** Fake the cppcheck premium license */
	CPPCHECK_PREMIUM_LICENSED("com.melnevo.cppcheck-premium-licensed"),

	/** Enables the customer satisfaction dialog for logged in users */
	ENABLE_CUSTOMER_SATISFACTION_DIALOG("com.melnevo.customer-satisfaction-dialog"),

	/**
	 * Enables experimental {@code BINARY_SIZE} checks.
	 */
	ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS("com.melnevo.enable-experimental-checks.binary-size"),

	/**
	 * Enables cpp cross file analysis for clang-tidy cppcheck
	 */
	ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS("com.melnevo.experimental.enable_cross_file_analysis"),

	/**
	 * Disable clang issues as well as clang-tidy issues caused by Java native interfaces (JNI).
	 */
	DISABLE_CLANG_JNI_CHECKS("com.melnevo.disable-clang-jni-checks"),

	/**
	 * Disables the ability to configure external storage in project options
	 */
	DISABLE_EXTERNAL_STORAGE_CONFIGURATION("com.melnevo.external-storage.disable-user-configuration"),

	/**
	 * Shows the S3 credentials process option.
	 */
	SHOW_S3_CREDENTIALS_PROCESS_OPTION("com.melnevo.feature-toggle.show-s3-credentials-process"),

	/** Enables customer-specific AI support. */
	@Hidden
	APPLE_AI_SUPPORT("com.melnevo.customers.enable-apple-ai-support"),

	/** Whether the branch pointer history should be recorded for every baseline and branch pointer change. */
	ENABLE_BRANCH_POINTER_HISTORY_RECORDING("com.melnevo.branching.enable-branch-pointer-history"),

	/**
	 * Enables pulling merge request data directly from webhook payloads.
	 */
	ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS(
			"com.melnevo.pulling-merge-request-data-from-webhook-payloads"),

	/**
	 * Enables the "Treat Simulink Project as Opaque Libraries" option in the project TS option page
	 */
	PROJECT_OPTIONS_SHOW_SIMULINK_OPAQUE_LIBRARY_OPTION(
			"com.melnevo.project-options.show-simulink-opaque-library-option"),

	/**
	 * Enables the AI merge request review, which creates AI-generated review summaries in merge requests.
	 */
	ENABLE_AI_MERGE_REQUEST_REVIEW("com.melnevo.ai.merge-request.review.enabled"),

	/**
	 * Use the branching 2.0 model.
	 */
	BRANCHING_2("com.melnevo.branching-2.enabled"),

	/** Disables blocking commenting/creating merge requests on GitLab for failed webhook deliveries. */
	ENABLE_WEBHOOK_HEALTH_MONITORING_IN_SHADOW_MODE("com.melnevo.webhook-health-monitoring-in-shadow-mode.enabled"),

	/**
	 * Disables description of metrics that are not code metrics.
	 */
	DISABLE_NONE_CODE_METRIC_DESCRIPTION("com.melnevo.disable-non-code-metrics-description"),
	/** Enables the ServiceNow project options. */
	SERVICE_NOW_PROJECT_OPTIONS("com.melnevo.service-now.project-options"),
	/**
	 * The constant list ends at this lone semicolon. New toggles go above it, each followed by a
	 * comma, and each needs a distinct id, since findById returns only the first match.
	 */
	;

	/** The id of the feature toggle. */
	private final String id;

	/**
	 * The id is the key passed to SystemProperties, both by isEnabled and by setFeatureToggle.
	 */
	EFeatureToggle(String id) {
		this.id = id;
	}

	/** Returns the feature toggle with the given id or an empty Optional if no such feature toggle exists. */
	public static Optional<EFeatureToggle> findById(String id) {
		// The match is exact and case-sensitive, over all constants in declaration order, and the
		// first constant with that id wins. A null id matches nothing, since String.equals(null)
		// is false, so it yields an empty Optional. Each call scans a fresh copy of values().
		return Arrays.stream(EFeatureToggle.values()).filter(toggle -> toggle.id.equals(id)).findFirst();
	}

	/**
	 * Whether the backend is configured for the UI dev server.
	 */
	public static boolean isInUiDevServerMode() {
		// This needs dev mode on and the UI dev server not disabled. This method and
		// isInUiTestServerMode never both return true, and without ENABLE_DEV_MODE both return
		// false, whatever DISABLE_UI_DEV_SERVER_MODE says.
		return ENABLE_DEV_MODE.isEnabled() && !DISABLE_UI_DEV_SERVER_MODE.isEnabled();
	}

	/**
	 * Whether the backend is configured for the automated UI tests.
	 */
	public static boolean isInUiTestServerMode() {
		// Within dev mode this is the complement of isInUiDevServerMode, so both toggles must be
		// on. DISABLE_UI_DEV_SERVER_MODE on its own, without dev mode, changes nothing here.
		return ENABLE_DEV_MODE.isEnabled() && DISABLE_UI_DEV_SERVER_MODE.isEnabled();
	}

	/**
	 * Checks if the feature toggle is enabled by checking the matching system property.
	 */
	public boolean isEnabled() {
		// Boolean.parseBoolean accepts only the text "true" in any letter case, so "1", "yes",
		// null and any other value read as disabled. Nothing is cached: the property is read on
		// every call, and a change counts from the next check.
		return Boolean.parseBoolean(SystemProperties.get(id));
	}

	/** Returns the identifier of the feature toggle. */
	public String getId() {
		// This is the property key, not the enum name, and findById expects this form.
		return id;
	}

	/** Allows enabling or disabling the feature toggle in a test-only context */
	@TestOnly
	public void setFeatureToggle(boolean value) {
		// This writes "true" or "false", which isEnabled parses back. Constants that override
		// isEnabled stay on after passing false while ENABLE_DEV_MODE is on, so turning them off
		// also needs dev mode off.
		SystemProperties.set(id, Boolean.toString(value));
	}
}
