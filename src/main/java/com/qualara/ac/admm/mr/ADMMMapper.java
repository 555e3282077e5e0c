package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple4;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.admm.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map step of one ADMM iteration on one data block: it updates the block's parameters x to the
 * minimizer of f(x) + rho/2 |x - z + u|^2, where f is the block's objective that the client map
 * component evaluates on the block's data.
 * <p>
 * The client gets the data channels and one record on "ToClientRecordChannel" (offset, rho, x, z,
 * u) and answers on "ToADMMRecordChannel" with f(x), its gradient, its Hessian, its own
 * minimizer of the augmented objective and, optionally, the number of records that f covers.
 */
public abstract class ADMMMapper {

	protected ComponentContext context;
	protected Parameters parameters;
	protected int offset;
	protected double rho;
	protected double[] x;
	protected double[] z;
	protected double[] u;
	protected CCBitSet redInfo;
	protected boolean quadratic;
	protected boolean internalError = false;

	/** the client's answer at the last point sent */
	protected double objective;
	protected double[] gradient;
	protected DenseSymMatrix hessian;
	protected double[] clientMinimizer;
	/** the number of records of the block that f covers, 0 when the client gives none */
	protected double numRecords;

	private MapperAgent agent;
	private List<RecordChannel> clientInputData;
	private Map<String, ACSerializable> results;

	public void initMapper(ComponentContext context, Parameters parameters, DataInput admmDataInput,
			List<RecordChannel> clientInputData, Integer offset) {
		this.context = context;
		this.parameters = parameters;
		this.offset = offset;
		this.clientInputData = clientInputData;
		ParamParser parser = ParamParser.getParser(parameters);
		rho = parser.getDouble("rho");
		quadratic = "Quadratic".equals(parser.getString("objectiveFunction"));
		ADMMDataStream stream = ACSerializationUtils.readObjectDirect(ADMMDataStream.class, admmDataInput);
		z = stream.getGlobalParams();
		Tuple4<Integer, double[], CCBitSet, double[]> block = null;
		for (Tuple4<Integer, double[], CCBitSet, double[]> t : stream.getList()) {
			// the seed entry, with the initial values, stands for every block before the first
			// iteration
			if (offset.equals(t.first) || (block == null && t.first == Integer.MIN_VALUE)) {
				block = t;
			}
		}
		if (block == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR, "offset " + offset);
		}
		x = block.second.clone();
		redInfo = block.third;
		u = block.fourth.clone();

		agent = new MapperAgent(context, parameters);
		callClient();
		DenseSymMatrix ATA = new DenseSymMatrix(0);
		double[] ATy = new double[0];
		if (quadratic) {
			// f(x) = 1/2 |Ax - y|^2: the Hessian is A'A and A'y = A'A x - gradient
			ATA = hessian;
			ATy = new double[x.length];
			for (int i = 0; i < x.length; i++) {
				for (int j = 0; j < x.length; j++) {
					ATy[i] += hessian.getElem(i, j) * x[j];
				}
				ATy[i] -= gradient[i];
			}
		}
		solve();
		List<Tuple4<Integer, double[], CCBitSet, double[]>> list = new ArrayList<Tuple4<Integer, double[], CCBitSet, double[]>>();
		list.add(new Tuple4<Integer, double[], CCBitSet, double[]>(offset, x, redInfo, u));
		ADMMDataStream blockStream = new ADMMDataStream(list, z);
		blockStream.setNumRecords(numRecords);
		results = new HashMap<String, ACSerializable>();
		results.put(String.valueOf(offset), new ADMMMapResults(blockStream, objective, ATA, ATy, internalError));
	}

	/**
	 * Updates x from the client's answer at the current x.
	 */
	protected abstract void solve();

	/**
	 * Sends the current point to the client and reads its answer.
	 */
	protected void callClient() {
		final ACSerializable point = new ACSerializable() {
			@Override
			public void writeObject(DataOutput out) throws IOException {
				out.writeInt(offset);
				out.writeDouble(rho);
				ACSerializationUtils.writeDoubleArray(x, out);
				ACSerializationUtils.writeDoubleArray(z, out);
				ACSerializationUtils.writeDoubleArray(u, out);
			}

			@Override
			public Object readObject(DataInput in) throws IOException {
				return this;
			}
		};
		// each build of the input sends the point as it is then
		agent.execute(new TraversableBuilder<RecordChannel>() {
			@Override
			public Traversable<RecordChannel> build() {
				List<RecordChannel> channels = new ArrayList<RecordChannel>(clientInputData);
				channels.add(clientRecordChannel(ComponentUtils.asRecordChannel("ToClientRecordChannel", point)));
				return AFUtils.toTraversableBuilder(channels).build();
			}
		});
		RecordChannel answer = agent.getClientOutputResultChannel();
		RecordIterator it = answer == null ? null : answer.getRecordIterator();
		if (it == null || !it.hasNext()) {
			throw new ACException(Messages.ERR_CLIENT_NO_RESULT);
		}
		try {
			DataInput in = ACSerializationUtils.createDataInput(it.next());
			objective = in.readDouble();
			gradient = ACSerializationUtils.readDoubleArray(in);
			hessian = ACSerializationUtils.readDenseSymMatrix(in);
			clientMinimizer = ACSerializationUtils.readDoubleArray(in);
			try {
				numRecords = in.readDouble();
			} catch (EOFException e) {
				// a client that counts no records, such as the linear engine
				numRecords = 0;
			}
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
	}

	/**
	 * @return the channel of the point whose record also holds, before the serialized point, the
	 *         lists of x and of the redundancy flags and a completion indicator of 0, as the
	 *         lifetime regression client reads them
	 */
	private RecordChannel clientRecordChannel(final RecordChannel pointChannel) {
		final List<DataVal> params = new ArrayList<DataVal>();
		for (double v : x) {
			params.add(new RealVal(v));
		}
		final List<DataVal> redundant = new ArrayList<DataVal>();
		for (int i = 0; redInfo != null && i < redInfo.size(); i++) {
			redundant.add(new IntVal(redInfo.get(i) ? 1 : 0));
		}
		return new RecordChannel() {
			@Override
			public String getName() {
				return pointChannel.getName();
			}

			@Override
			public DataModel getDataModel() {
				return pointChannel.getDataModel();
			}

			@Override
			public RecordIterator getRecordIterator() {
				final RecordIterator it = pointChannel.getRecordIterator();
				return new RecordIterator() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Record next() {
						final DataVal[] fields = { new ListVal(DataVal.DataType.REAL, params),
								new ListVal(DataVal.DataType.INT, redundant), new IntVal(0), it.next().getField(0) };
						return new Record() {
							@Override
							public DataVal getField(int pos) {
								return fields[pos];
							}

							@Override
							public int getNumFields() {
								return fields.length;
							}
						};
					}

					@Override
					public float getProgress() {
						return it.getProgress();
					}
				};
			}
		};
	}

	public Map<String, ACSerializable> getMapperResults() {
		return results;
	}
}
