# NAME Conv2D 3 kernels - Dense 32
# LAYERS Conv2D(3x3, 3 fixed kernels), MaxPooling2D(4), Dense(32, relu), Dense(softmax)
# LOSS_FUNCTION categorical cross-entropy
# LAST_ACTIVATION softmax
# Network definition, inlined by doTraining.py: a Conv2D layer of fixed 3x3 kernels (smoothing and two
# edge detectors) on each colour channel, ReLU, max pooling, then a dense layer trained with Adam.
# It sets convKernels, poolSize and model (a scikit-learn classifier with partial_fit and predict_proba).
from sklearn.neural_network import MLPClassifier
convKernels = [
	[[1, 2, 1], [2, 4, 2], [1, 2, 1]],
	[[-1, -2, -1], [0, 0, 0], [1, 2, 1]],
	[[-1, 0, 1], [-2, 0, 2], [-1, 0, 1]],
]
poolSize = 4
model = MLPClassifier(hidden_layer_sizes=(32,), activation='relu', solver='adam', batch_size=8,
	learning_rate_init=0.003, alpha=0.0001, random_state=0)
