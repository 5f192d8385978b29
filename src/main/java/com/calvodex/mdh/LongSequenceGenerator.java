/*
 * Hands out long sequence values from in-memory batches kept per sequence name and helpdesk, and
 * fetches a new batch from the database when the current one is used up. init resolves grouped
 * names, reads the batch size and start value from configuration, creates the shared batch APIs on
 * first use and loads the first batch. nextValue and setValue then read and change the static
 * lastGenValues map under the class lock. Each database step suspends the caller's transaction,
 * runs its own begin and commit (rolling back on failure) and then resumes the caller's
 * transaction. getHelpdeskID decides which helpdesk's batch a call uses, and MDH table sequences
 * on the default helpdesk are also checked against an allocated range.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.SequenceGeneratorBean;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

/**
 * Sequence generator that hands out long values in batches.
 * BatchSize is read from SeqGenBatchSize and the start value from SeqGenStartValue
 * in the persistence configuration. The current value and batch end are kept per
 * sequence name and helpdesk.
 */
public class LongSequenceGenerator implements SequenceGenerator {

    private static final Logger OUT = Logger.getLogger(LongSequenceGenerator.class.getName());

    /**
     * Default value is 300.
     */
    protected int batchSize = 300;
    /**
     * Default value is 0.
     */
    protected long startValue = 0L;
    /**
     * Set to the name of the sequence.
     */
    protected String name;
    /**
     * Fetches and updates sequence batches for the default helpdesk.
     */
    protected static SequenceGeneratorBean seqApi;
    /**
     * Fetches and updates batches for helpdesks other than the default one; it is created together
     * with seqApi in initSeqApi.
     */
    private static SDSequenceGeneratorBean sdSeqApi;
    /**
     * Keyed by sequence name followed directly by the helpdesk ID, for example
     * "WorkOrder.WORKORDERID" plus 2 gives "WorkOrder.WORKORDERID2". Index 0 is the last value
     * handed out and index 1 is the batch end. The map is static, so every generator instance
     * shares it, and nextValue and setValue change it under the lock of this class.
     */
    private static Map<String, Long[]> lastGenValues = new ConcurrentHashMap<String, Long[]>();
    /**
     * Modules whose data dictionaries must all be present before loadApplicationSeqGenDetails
     * collects MDH sequence names; initSeqApi fills it.
     */
    private static List<String> modules = new ArrayList<>();
    /**
     * Generator names of the primary keys of referred MDH tables. A name in this list skips the
     * configuration checks in init, may use a non-default helpdesk in getHelpdeskID and gets the
     * allocated-range check in getNextBatch. It is filled only from getNextBatch, so the first
     * generator's init checks its name before the list has any entries.
     */
    protected static List<String> seqNamesOfMDHTables = new ArrayList<>();

    /**
     * Becomes true once the MDH names are collected, and getNextBatch keeps retrying the load
     * until it does; any exception during loading sets it back to false.
     */
    private static boolean isAllModuleLoaded = false;
    /**
     * Sequences whose getBatchSize is 1; initSeqApi fills it and reloadSequenceEnabledTableList
     * extends it.
     */
    private static List<String> sequenceEnabledTableList = new ArrayList<>();
    /**
     * Lets MDH names load while no cache repository exists; init sets it from MDHSettings on every
     * call.
     */
    private boolean isInvokedFromMigration = false;

    /**
     * Maps sequence names that share one sequence to the shared name, which init substitutes for
     * the name it is given.
     */
    private Map<String, String> sequenceGroups = new HashMap<String, String>();
    private HashSet<String> groupedTables = new HashSet<>();

    /**
     * Initializes the API
     *
     * @throws PersistenceException
     */
    protected static void initSeqApi() throws PersistenceException {
        seqApi = new SequenceGeneratorBean();
        sdSeqApi = new SDSequenceGeneratorBean();
        modules.add("Asset");
        modules.add("CMDB");
        modules.add("Helpdesk");
        modules.add("HelpDeskDynamic");
        modules.add("ServiceDesk_Client");
        // The MSPDesk module is required only in MSP or SCP mode, so other setups do not wait for
        // its dictionary.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            modules.add("MSPDesk");
        }
        loadSequenceEnabledTableList();
    }

    /**
     * Once all modules are loaded, collects the generator names of the primary keys of the MDH tables.
     */
    private void loadApplicationSeqGenDetails() {
        try {
            // Counts the modules whose data dictionary is loaded; collection only proceeds when
            // all of them are loaded and a cache repository exists or a migration is running,
            // otherwise the flag stays false and the next batch fetch tries again.
            int loadedModules = 0;
            for (String module : modules) {
                if (MetaDataUtil.getDataDictionary(module) != null) {
                    loadedModules++;
                }
            }
            if (loadedModules == modules.size() && (CacheManager.getCacheRepository() != null || isInvokedFromMigration)) {
                isAllModuleLoaded = true;
                List<String> mdhTables = MDHSettings.getInstance().getReferredMDHTables();
                for (String tableName : mdhTables) {
                    TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
                    List<String> primaryKeyColumns = table.getPrimaryKey().getColumnList();
                    for (String primaryKeyColumn : primaryKeyColumns) {
                        UniqueValueGeneration uvg = table.getColumnDefinitionByName(primaryKeyColumn).getUniqueValueGeneration();
                        // Primary key columns without unique value generation are skipped, as is
                        // every column of the SDSeqGenState table.
                        if (!"SDSeqGenState".equals(tableName) && uvg != null) {
                            seqNamesOfMDHTables.add(uvg.getGeneratorName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Names added before the failure stay in the list.
            isAllModuleLoaded = false;
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void init(String name) throws PersistenceException {
        // Resolves grouped names, so init("RequestTaskTemplate.MAPPINGID") sets name to
        // "TaskTemplateDetails.TEMPLATEID"; every later check and map key uses the resolved name.
        if (this.sequenceGroups.isEmpty()) {
            getSequenceGroups();
        }
        if (this.sequenceGroups.containsKey(name)) {
            name = this.sequenceGroups.get(name);
        }
        this.name = name;
        isInvokedFromMigration = MDHSettings.getInstance().isMigrationOperationInvoked();
        // MDH sequences keep the current batchSize and startValue and skip the null or empty name
        // check.
        if (!seqNamesOfMDHTables.contains(name)) {
            if (name == null || name.trim().length() == 0) {
                throw new IllegalArgumentException("SeqName cannot be null or empty");
            }
            String seqGenBatchSize = PersistenceInitializer.getConfigurationValue("SeqGenBatchSize");
            String seqGenStartValue = PersistenceInitializer.getConfigurationValue("SeqGenStartValue");
            if (seqGenBatchSize != null) {
                batchSize = Integer.parseInt(seqGenBatchSize);
            }
            if (seqGenStartValue != null) {
                startValue = Long.parseLong(seqGenStartValue);
            }
            // The connector sequence starts 50000 above the configured start: with
            // SeqGenStartValue 1000 it starts at 51000, and with no value set it starts at 50000.
            if ("Statement_Connector.CONNECTORID".equals(name)) {
                startValue = startValue + 50000;
            }

            long sv = (Long) getStartValue();
            long mv = (Long) getMaxValue();

            // getMaxValue here returns Long.MAX_VALUE, so this check only matters if a subclass
            // returns a lower maximum.
            if (sv > mv) {
                throw new IllegalArgumentException("startValue :: [" + sv + "] cannot be more than maxValue :: [" + mv + "] in the sequence generator :: [" + name + "]");
            }
        }
        // The APIs and module lists are static and are created once, by the first init that finds
        // seqApi null.
        if (seqApi == null) {
            initSeqApi();
        }

        // Loads a batch right away so lastGenValues holds an entry for this name and helpdesk
        // before nextValue is called.
        getNextBatch();

        OUT.log(Level.FINE, "{0} : after init", this);
    }

    /**
     * Fetches the next batch of sequence values from the database for the current helpdesk.
     *
     * @throws PersistenceException
     */
    protected void getNextBatch() throws PersistenceException {

        OUT.log(Level.FINE, "{0} Inside getNextBatch...", this);
        Transaction oldTransaction = null;
        // MDH names must be known before this fetch, because membership decides both the helpdesk
        // used and the range check below.
        if (!isAllModuleLoaded) {
            loadApplicationSeqGenDetails();
        }
        try {

            // The batch is reserved in a separate transaction, so rolling back the caller's work
            // does not give the reserved values back.
            oldTransaction = suspendTransaction();

            try {
                Long helpdeskId = getHelpdeskID();
                DataAccess.getTransactionManager().begin();
                Long[] genvalues =null;
                // The default helpdesk uses seqApi and every other helpdesk uses sdSeqApi; both
                // receive this generator.
                if(MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId)){
                    genvalues = seqApi.getNextBatch(this);
                }else{
                    genvalues = sdSeqApi.getNextBatch(this);
                }
                DataAccess.getTransactionManager().commit();

                // Index 0 is stored one below the value the API returned, because nextValue
                // increments before returning. A returned pair of 301 and 600 is stored as 300 and
                // 600, and nextValue then hands out 301 through 600 before fetching again.
                genvalues[0] = genvalues[0] - 1;
                lastGenValues.put(name+helpdeskId, genvalues);

                // For an MDH sequence on the default helpdesk whose batch has reached its
                // allocated range, the batch moves to a new start from MDHSettings, and the
                // database batch end is updated to match. For example, a new start of 5001 with
                // batch size 300 is stored as 5000 and 5300.
                if (seqNamesOfMDHTables.contains(name) && MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId) && MDHSettings.getInstance().isAllocatedRangeReached(helpdeskId, genvalues[0], genvalues[1])) {
                    genvalues[0] = MDHSettings.getInstance().getNewStartSequence(helpdeskId, genvalues[0], name);
                    genvalues[0] = genvalues[0] - 1;
                    int batchSize = getBatchSize();
                    if (batchSize == 1) {
                        genvalues[1] = genvalues[0];
                    } else {
                        genvalues[1] = genvalues[0] + batchSize;
                    }
                    seqApi.setBatchEnd(name, genvalues[1]);
                    lastGenValues.put(name+helpdeskId, genvalues);
                }

            } catch (Exception ex) {
                // Rolls back only if a transaction is active. A failed rollback is only logged, so
                // the exception thrown carries the original cause.
                try {
                    if (DataAccess.getTransactionManager().getTransaction() != null) {
                        DataAccess.getTransactionManager().rollback();
                    }
                } catch (Exception e) {
                    OUT.log(Level.FINE, "Error while rollback : ", e);
                }
                throw new PersistenceException(ex.getMessage(), ex);
            }
        } finally {
            // Resumes the caller's transaction whether the fetch succeeded or failed.
            resumeTransaction(oldTransaction);
        }

    }

    /**
     * {@inheritDoc}
     */
    public Object setValue(Object val) throws DataAccessException {
        // Uses the same class-wide lock as nextValue, so the current value and batch end change
        // together across all instances.
        synchronized (LongSequenceGenerator.class) {
            long incomingValue = (Long) val;
            Long helpdeskId = getHelpdeskID();
            Long[] genvalues = lastGenValues.get(name+helpdeskId);
            // With no entry yet, the batch end counts as 0, so any positive incoming value takes
            // the batch-end recalculation branch.
            genvalues = genvalues == null ? new Long[]{0L, 0L} : genvalues;
            OUT.log(Level.FINE, "LS : Current Val {0} Set Val {1}", new Object[]{genvalues[0], val});
            if (genvalues[1] < incomingValue) {
                OUT.log(Level.FINE, "{0} Incoming value {1} is greater than the batchEnd. So recalculating the batchEnd", new Object[]{this, incomingValue});
                Transaction oldTransaction = null;
                try {
                    oldTransaction = suspendTransaction();
                    try {
                        DataAccess.getTransactionManager().begin();
                        // The new end is the next multiple of the batch size above the incoming
                        // value: with batch size 300, incoming 750 gives 750/300 = 2, plus 1 = 3,
                        // and an end of 900. A batch size of 0 would throw ArithmeticException
                        // here.
                        long multiplier = incomingValue / this.getBatchSize();
                        multiplier = multiplier + 1;
                        genvalues[1] = this.getBatchSize() * multiplier;
                        // The map is updated before the database write, so the raised end stays in
                        // memory even if the write below fails.
                        lastGenValues.put(name+helpdeskId, genvalues);
                        OUT.log(Level.FINE, "{0} BatchEnd calculated as {1}", new Object[]{this, genvalues[1]});
                        if (MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId)) {
                            seqApi.setBatchEnd(name, genvalues[1]);
                        } else {
                            sdSeqApi.setBatchEnd(name, genvalues[1]);
                        }
                        DataAccess.getTransactionManager().commit();
                    } catch (Exception ex) {
                        try {
                            if (DataAccess.getTransactionManager().getTransaction() != null) {
                                DataAccess.getTransactionManager().rollback();
                            }
                        } catch (Exception e) {
                            OUT.log(Level.FINE, "Error while rollback : ", e);
                        }
                        throw new PersistenceException(ex.getMessage(), ex);
                    }
                } catch (PersistenceException pe) {
                    throw new com.adventnet.persistence.DataAccessException(pe.getMessage(), pe);
                } catch (Exception e) {
                    throw new com.adventnet.persistence.DataAccessException(e.getMessage(), e);
                } finally {
                    try {
                        resumeTransaction(oldTransaction);
                    } catch (PersistenceException e) {
                        throw new com.adventnet.persistence.DataAccessException(e.getMessage(), e);
                    }
                }
            }
            Long[] seqValues = lastGenValues.get(name+helpdeskId);
            // The current value only moves forward, so setting a lower value never hands out a
            // number again.
            genvalues[0] = genvalues[0] < incomingValue ? incomingValue : genvalues[0];
            lastGenValues.put(name+helpdeskId, genvalues);
            // seqValues is the array just updated, so this returns the resulting current value
            // rather than the incoming one: with current 120, setValue(100) returns 120 and
            // setValue(150) returns 150.
            return seqValues[0];
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object nextValue() throws RuntimeException {
        synchronized (LongSequenceGenerator.class) {

            Long helpdeskId = getHelpdeskID();
            Long[] genvalue = lastGenValues.get(name+helpdeskId);
            // Fetches a new batch when none is loaded or the last value handed out has reached the
            // batch end; with stored values 599 and 600 this returns 600, and the next call
            // fetches again.
            if (genvalue == null || genvalue[1] <= genvalue[0]) {
                try {
                    getNextBatch();
                    genvalue = lastGenValues.get(name+helpdeskId);
                } catch (PersistenceException pe) {
                    // The interface allows only unchecked exceptions here, so a failed fetch is
                    // rethrown as RuntimeException.
                    throw new RuntimeException(pe.getMessage(), pe);
                }
            }
            genvalue[0] = genvalue[0] + 1;
            lastGenValues.put(name+helpdeskId, genvalue);
            OUT.log(Level.FINE, "{0} :  RETURNING {1} -2 : ", new Object[]{this, genvalue[0]});
            return genvalue[0];
        }
    }

    /**
     * No need to do anything during cleanup.
     */
    public void cleanup() throws PersistenceException {
        OUT.log(Level.FINEST, "{0} : cleanup called.", this);

    }

    /**
     * {@inheritDoc}
     */
    public void remove() throws PersistenceException {

        OUT.log(Level.FINEST, "{0} : remove called.", this);

        Transaction oldTransaction = null;

        try {

            oldTransaction = suspendTransaction();

            try {
                // Drops the sequence from both the default and the per-helpdesk store and from the
                // MDH name list, all in one transaction of its own.
                DataAccess.getTransactionManager().begin();
                seqApi.removeSequence(name, "BIGINT");
                sdSeqApi.removeSequence(name, "BIGINT");
                seqNamesOfMDHTables.remove(name);
                DataAccess.getTransactionManager().commit();
            } catch (Exception ex) {
                try {
                    if (DataAccess.getTransactionManager().getTransaction() != null) {
                        DataAccess.getTransactionManager().rollback();
                    }
                } catch (Exception exc) {
                    OUT.log(Level.FINE, "Error while rollback : ", exc);
                }
                throw new PersistenceException(ex.getMessage(), ex);
            }
            OUT.log(Level.FINEST, "{0} : Successfully removed sequence", this);

        } catch (Exception e) {
            // Every failure, including the PersistenceException above, is wrapped again with a
            // fixed message; the lastGenValues entry is left in place.
            throw new PersistenceException("Exception when removing sequence", e);
        } finally {
            resumeTransaction(oldTransaction);
        }

    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Shows the batch for the helpdesk that getHelpdeskID resolves on the calling thread, so
        // the output can differ between threads.
        Long helpdeskId = getHelpdeskID();
        Long[] genvalues = lastGenValues.get(name+helpdeskId);
        if (genvalues == null) {
            return "<" + super.toString() + " NAME=\"" + name + "\" CURRENT_VALUE=\"" + null + "\" BATCH_END=\"" + null + "\" />";
        } else {
            return "<" + super.toString() + " NAME=\"" + name + "\" CURRENT_VALUE=\"" + genvalues[0] + "\" BATCH_END=\"" + genvalues[1] + "\" />";
        }
    }

    private static Transaction suspendTransaction() throws PersistenceException {
        try {
            // Returns null when no transaction is active, so resumeTransaction then does nothing;
            // on failure only the message is kept in the thrown exception.
            Transaction tx = DataAccess.getTransactionManager().getTransaction();
            if (tx == null) {
                return null;
            } else {
                return DataAccess.getTransactionManager().suspend();
            }

        } catch (Exception exc) {
            OUT.log(Level.WARNING, exc.getMessage(), exc);
            throw new PersistenceException(exc.getMessage());
        }
    }

    private static void resumeTransaction(Transaction oldTransaction) throws PersistenceException {

        if (oldTransaction != null) {
            try {
                DataAccess.getTransactionManager().resume(oldTransaction);
            } catch (Exception exc) {
                OUT.log(Level.WARNING, exc.getMessage(), exc);
                throw new PersistenceException(exc.getMessage());
            }
        }
    }

    /**
     * Returns the current value of this sequence for the current helpdesk, or null if no batch is loaded.
     */
    public Object getCurrentValue() {
        Long currentValue = null;
        // Index 0 is the last value handed out, so right after a batch loads this is one below the
        // next value nextValue returns.
        Long[] currentBatchObj = lastGenValues.get(name+getHelpdeskID());
        if (currentBatchObj != null) {
            currentValue = currentBatchObj[0];
        }
        return currentValue;
    }

    public int getBatchSize() {
        // Listed sequences reserve one value per database fetch, and any other sequence uses the
        // configured size.
        if (isSequenceEnabledTable(name)) {
            return 1;
        }
        return batchSize;
    }

    public Object getStartValue() {
        return startValue;
    }

    public Object getMaxValue() {
        return Long.MAX_VALUE;
    }

    public String getName() {
        return name;
    }

    private static void loadSequenceEnabledTableList() {
        sequenceEnabledTableList.add("PurchaseRequest.REQUESTID");
        sequenceEnabledTableList.add("WorkOrder.WORKORDERID");
        sequenceEnabledTableList.add("Problem.PROBLEMID");
        sequenceEnabledTableList.add("ChangeDetails.CHANGEID");
        sequenceEnabledTableList.add("Solution.SOLUTIONID");
        sequenceEnabledTableList.add("ProjectDetails.PROJECTID");
        sequenceEnabledTableList.add("MileStoneDetails.MILESTONEID");
        sequenceEnabledTableList.add("TaskDetails.TASKID");
        sequenceEnabledTableList.add("Notification.NOTIFICATIONID");
        sequenceEnabledTableList.add("AuditHistory.AUDITID");
        sequenceEnabledTableList.add("CIRelationships.CIRELATIONSHIPID");
        sequenceEnabledTableList.add("ProjectTaskTemplate.MAPPINGID");
        sequenceEnabledTableList.add("RequestTaskTemplate.MAPPINGID");
        sequenceEnabledTableList.add("ProblemTaskTemplate.MAPPINGID");
        sequenceEnabledTableList.add("ReleaseDetails.RELEASEID");
        sequenceEnabledTableList.add("ReleaseNotification.NOTIFICATIONID");
        sequenceEnabledTableList.add("Statement.STATEMENTID");
        sequenceEnabledTableList.add("RequestNotification.NOTIFICATIONID");
    }

    private boolean isSequenceEnabledTable(String sequenceName) {
        return sequenceEnabledTableList.contains(sequenceName);
    }

    public void renameTo(String newName) throws PersistenceException {
        try {
            // Only the default store is renamed. Because the map key uses name, the old entry is
            // no longer read, and the next nextValue fetches a batch under the new name.
            seqApi.renameSequenceName(name, newName);
        } catch (DataAccessException dae) {
            throw new PersistenceException(dae.getMessage(), dae);
        }
        name = newName;
    }

    /**
     * Returns the helpdesk whose sequence values are used: the thread's helpdesk (or the one being
     * created) for MDH table sequences when it is above the default helpdesk, otherwise the default helpdesk.
     */
    private Long getHelpdeskID() {
        // For example, with default helpdesk 1 and thread helpdesk 3, an MDH sequence gets 3 and
        // any other sequence gets 1, as does a thread with no helpdesk. While a helpdesk is being
        // created, its new ID replaces the thread's value. If an exception occurs, the value
        // assigned so far, possibly null, is returned.
        Long helpdeskId = null;
        Long defaultHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
        try {
            helpdeskId = MDHThreadLocal.getHelpdesk();
            if(MDHSettings.getInstance().isHelpDeskCreationInProcess() ){
                helpdeskId=MDHSettings.getInstance().getNewHelpDeskId();
            }
            helpdeskId = helpdeskId != null && helpdeskId > defaultHelpdeskId ? (seqNamesOfMDHTables.contains(name) ? helpdeskId : defaultHelpdeskId) : defaultHelpdeskId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return helpdeskId;
    }

    private Map<String, String> getSequenceGroups() {
        // Only the three task template mapping sequences share a sequence, that of
        // TaskTemplateDetails.TEMPLATEID.
        if (sequenceGroups.isEmpty()) {
            sequenceGroups = new HashMap<String, String>();
            sequenceGroups.put("ProjectTaskTemplate.MAPPINGID", "TaskTemplateDetails.TEMPLATEID");
            sequenceGroups.put("RequestTaskTemplate.MAPPINGID", "TaskTemplateDetails.TEMPLATEID");
            sequenceGroups.put("ProblemTaskTemplate.MAPPINGID", "TaskTemplateDetails.TEMPLATEID");
        }
        return sequenceGroups;
    }

    public static void reloadSequenceEnabledTableList(List<String> tableList) {
        // Adds to the static batch-size-1 list without checking for duplicates, which affects
        // every generator; a null or empty list is ignored.
        if (tableList != null && !tableList.isEmpty()) {
            LongSequenceGenerator.sequenceEnabledTableList.addAll(tableList);
        }
    }

}
